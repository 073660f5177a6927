package com.raldeno.macros;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.raldeno.macros.interfaces.MacrosFragment;

/**
 * Settings screen over res/xml/preferences.xml. Values go to the default shared preferences, the
 * same file the rest of the app reads through PreferenceManager.getDefaultSharedPreferences.
 */
public class SettingsFragment extends PreferenceFragmentCompat
{
    /**
     * @param rootKey key of the PreferenceScreen to show, or null for the whole screen
     */
    public static SettingsFragment newInstance(String rootKey)
    {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        MacrosFragment _parent = (MacrosFragment) getActivity();
        _parent.setActiveFragment(R.xml.preferences);
        _parent.setTitulo("Configurações");
        _parent.showFAB(false);
    }
}
