#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: explodes the library AARs, compiles the
# resources with Debian's aapt into R.java and target/resources.ap_, puts each AAR's classes on the
# class paths and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt $T/aars/exploded
res_dirs=() packages=()
for scope in main test; do
  for aar in $(ls $T/aars/$scope/*.aar 2>/dev/null | sort); do
    d=$T/aars/exploded/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      unzip -q -o "$aar" -d "$d"
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's/<id name=/<item type="id" name=/g' \
          -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
      fi
      out=$T/classes; [ $scope = test ] && out=$T/test-classes
      for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
      done
    fi
    if [ $scope = main ]; then
      [ -d "$d/res" ] && res_dirs+=(-S "$d/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done
M=src/main/AndroidManifest.xml
if [ ! -f $T/resources.ap_ ] || [ -n "$(find src/main/res src/main/assets $M -newer $T/resources.ap_ 2>/dev/null | head -1)" ]; then
  assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
  aapt package -f -m --auto-add-overlay -M $M -I $FW -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/generated-sources/aapt -F $T/resources.ap_
fi
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$M
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.raldeno.macros
PROPS
