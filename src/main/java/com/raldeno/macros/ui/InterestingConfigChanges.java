package com.raldeno.macros.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Helper to determine if an interesting configuration change has
 * occurred since the last time it was applied.
 */
public class InterestingConfigChanges {
    final Configuration mLastConfiguration = new Configuration();
    int mLastDensity;

    public boolean applyNewConfig(Resources res) {
        // Copies the new configuration into mLastConfiguration and returns the bits that changed.
        int configChanges = mLastConfiguration.updateFrom(res.getConfiguration());
        // mLastDensity starts at 0, so the first call reports a change.
        boolean densityChanged = mLastDensity != res.getDisplayMetrics().densityDpi;
        // Only locale, UI mode and screen layout changes count. Other changes are recorded but
        // ignored.
        if (densityChanged
                || (configChanges&(ActivityInfo.CONFIG_LOCALE
                        |ActivityInfo.CONFIG_UI_MODE|ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
            mLastDensity = res.getDisplayMetrics().densityDpi;
            return true;
        }
        return false;
    }
}
