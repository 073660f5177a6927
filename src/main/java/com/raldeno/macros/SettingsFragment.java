package com.raldeno.macros;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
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

        // The ports are parsed with Integer.parseInt when connecting, so only digits are accepted.
        setNumberInput("remote_port");
        setNumberInput("local_port");
    }

    private void setNumberInput(String key)
    {
        EditTextPreference pref = findPreference(key);
        if (pref != null)
        {
            pref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener()
            {
                @Override
                public void onBindEditText(@NonNull EditText editText)
                {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            });
        }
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
