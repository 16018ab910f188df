/*
 * A preference screen, loaded from an XML resource, that keeps the two effect-list summaries in
 * step with their saved values and gates some options on Config's isVIP result. onCreate registers
 * the fragment as a shared-preference listener, so onSharedPreferenceChanged refreshes the
 * matching summary after each change. When isVIP is false, the effect lists and stealth mode are
 * disabled and given fixed summaries and a fixed title instead.
 */
package com.zenrimex.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.zenrimex.core.Config;
import com.zenrimex.core.R;
import com.zenrimex.util.AppUtils;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private ListPreference screenshareEffectPref;
    private ListPreference remoteEffectPref;

    /**
     * The arguments bundle is empty; it only gives the fragment a non-null arguments object.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        screenshareEffectPref = (ListPreference) findPreference("screenshare_effect_list_preference");
        remoteEffectPref = (ListPreference) findPreference("remotedesktop_effect_list_preference");

        final CheckBoxPreference stealthModePreference = (CheckBoxPreference) findPreference("stealth_mode");

        Preference enableLandscapePref = findPreference("enable_landscape");
        // Applies the orientation setting to the hosting activity. Returning false lets the click
        // continue into the rest of the preference framework's handling.
        enableLandscapePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppUtils.applyOrientationPreference(SettingsFragment.this.getActivity());
                return false;
            }
        });

        // Registered on the default SharedPreferences, which the XML-defined preferences write to,
        // so changes to the two list keys reach onSharedPreferenceChanged.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        if (Config.INSTANCE.isVIP(getActivity())) {
            screenshareEffectPref.setEntries(R.array.effect_array);
            screenshareEffectPref.setEntryValues(R.array.entryvalues_effect_array);
            remoteEffectPref.setEntries(R.array.effect_array);
            remoteEffectPref.setEntryValues(R.array.entryvalues_effect_array);


            // getEntry is the label matching the stored value, so the summary shows the current
            // choice in readable form.
            screenshareEffectPref.setSummary(screenshareEffectPref.getEntry());

            remoteEffectPref.setSummary(remoteEffectPref.getEntry());

            stealthModePreference.setEnabled(true);

        } else {
            // The text from ss_setting_advancedsetting is appended to both summaries and to the
            // stealth mode title, and all three preferences are disabled.
            String appendedString= getText(R.string.medium).toString() + getText(R.string.ss_setting_advancedsetting).toString();
            String stealthModeTitle=getText(R.string.stealth_mode).toString() + getText(R.string.ss_setting_advancedsetting).toString();
            screenshareEffectPref.setSummary(appendedString);
            remoteEffectPref.setSummary(appendedString);
            stealthModePreference.setTitle(stealthModeTitle);

            remoteEffectPref.setEnabled(false);
            screenshareEffectPref.setEnabled(false);
            stealthModePreference.setEnabled(false);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);


        // super may return null, so the background is set only when a view exists.
        if (v != null)
            v.setBackgroundResource(R.drawable.activity_bg);

        return v;

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every item already in the menu before super runs, so this screen shows no menu
        // options.
        menu.clear();

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys other than the two effect lists leave target null and are ignored. For either list,
        // the summary is reset to the label of the newly saved entry.
        ListPreference target = null;
        if (key.equals("screenshare_effect_list_preference"))
            target = screenshareEffectPref;
        else if (key.equals("remotedesktop_effect_list_preference"))
            target = remoteEffectPref;

        if (target == null)
            return;// not me

        target.setSummary(target.getEntry());
    }
}
