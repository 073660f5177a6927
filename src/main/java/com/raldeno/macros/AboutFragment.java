/*
 * Shows a read-only about screen. onCreateView inflates the layout and fills its labels from
 * default shared preferences (device key, activation code, owner name and support info), plus the
 * device model and the build's version name. onResume tells the host activity which screen is
 * active, sets its title and hides the floating action button. Nothing here writes to preferences,
 * so the labels show whatever other code last saved, or the fixed fallback text when a key was
 * never saved.
 */
package com.raldeno.macros;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.raldeno.macros.interfaces.MacrosFragment;

public class AboutFragment extends Fragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View vRootView = inflater.inflate(R.layout.fragment_about, container, false);

        // getActivity() is dereferenced directly, so this relies on the fragment being attached
        // while its view is created.
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        TextView tvDeviceKey = vRootView.findViewById(R.id.lbl_about_deviceid);
        // Each getString fallback is used only when the key is absent, so a key saved as an empty
        // string shows a blank label rather than the fallback.
        tvDeviceKey.setText(_prefs.getString("device_key","AAAAAAA"));

        TextView tvKeyActivation = vRootView.findViewById(R.id.lbl_about_device_key);
        tvKeyActivation.setText(_prefs.getString("device_activation","AAAAA-AAAAA-AAAAA-AAAAA"));

        TextView tvLicensedTo = vRootView.findViewById(R.id.lbl_about_licenciado);
        tvLicensedTo.setText(_prefs.getString("owner_name","<Não configurado>"));

        TextView tvSuporte = vRootView.findViewById(R.id.lbl_about_suportedev);
        tvSuporte.setText(_prefs.getString("suporte_info","Acme Software"));

        TextView tvDeviceName = vRootView.findViewById(R.id.lbl_about_device_name);
        tvDeviceName.setText(Build.MODEL);

        TextView tvVersaoApp = vRootView.findViewById(R.id.lbl_about_appname);
        tvVersaoApp.setText(String.format("ACME MACROS v%s", BuildConfig.VERSION_NAME));

        return vRootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast throws ClassCastException if the host activity does not implement
        // MacrosFragment.
        MacrosFragment _parent = (MacrosFragment) getActivity();
        _parent.setActiveFragment(R.layout.fragment_about);
        _parent.setTitulo("Macros > Sobre o aplicativo");
        _parent.showFAB(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
