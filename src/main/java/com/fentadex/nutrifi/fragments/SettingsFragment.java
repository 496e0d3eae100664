/*
 * Builds a settings screen from two preference XML resources, with a notifications category added
 * between them, and keeps each preference's summary in step with its stored value.
 * onSharedPreferenceChanged picks the summary by preference kind: a list preference shows the
 * label of its selected entry, the ringtone key shows the ringtone title or a silent label, and
 * any other preference shows its raw stored value as text. The change listener is registered only
 * between onResume and onPause, so onCreatePreferences calls the handler directly once to fill in
 * the ringtone summary. Each reminder preference stays on screen or is removed according to a
 * boolean resource flag.
 */
package com.fentadex.nutrifi.fragments;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.fentadex.nutrifi.util.Log;
import com.fentadex.vipulverma.R;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Runs for each stored change while registered, and once directly from onCreatePreferences. A
     * key with no matching preference on this screen is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Figure out which preference was changed
        Preference preference = findPreference(key);
        if (null != preference) {
            if (preference instanceof ListPreference) {
                Log.d("1>>", "1>>");
                // Update the summary to reflect the selected entry.
                ListPreference listPreference = (ListPreference) preference;
                String prefValue = sharedPreferences.getString(key, "");
                // findIndexOfValue returns -1 when the stored value matches none of the entry
                // values, for example the empty default, and the summary is then left as it was.
                // With values {"a","b"} and "b" stored, the index is 1 and entries[1] becomes the
                // summary.
                int prefIndex = listPreference.findIndexOfValue(prefValue);
                if (prefIndex >= 0) {
                    preference.setSummary(listPreference.getEntries()[prefIndex]);
                }
            } else {
                Log.d("2>>", "2>>");
                // Only this key gets a ringtone title summary; every other non-list preference
                // shows its stored value.
                if (preference.getKey().equals("notifications_new_message_ringtone")) {
                    // The stored ringtone URI; an empty value means silent.
                    String ringtoneString = sharedPreferences.getString(key, "");
                    if (TextUtils.isEmpty(ringtoneString)) {
                        // Empty values correspond to 'silent' (no ringtone).
                        preference.setSummary(R.string.pref_ringtone_silent);

                    } else {
                        // The lookup can yield no ringtone for a URI it cannot resolve, and the
                        // null check below covers that case.
                        Ringtone ringtone = RingtoneManager.getRingtone(
                                preference.getContext(), Uri.parse(ringtoneString));

                        if (ringtone == null) {
                            // Clear the summary if there was a lookup error.
                            preference.setSummary(null);
                        } else {
                            // Set the summary to reflect the new ringtone display
                            // name.
                            String name = ringtone.getTitle(preference.getContext());
                            preference.setSummary(name);
                        }
                    }
                } else {
                    Log.d("3>>", "3>>");
                    // For other preferences, set the summary to the value's simple string
                    // representation.
                    preference.setSummary(String.valueOf(sharedPreferences.getAll().get(key)));
                }
            }
        }
    }

    /**
     * Order matters here: the category is appended after the general preferences and before the
     * notification preferences, so it sits between the two groups in screen order.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_general);
        PreferenceCategory mCategory = new PreferenceCategory(getActivity());
        mCategory.setTitle(R.string.pref_header_notifications);
        getPreferenceScreen().addPreference(mCategory);
        addPreferencesFromResource(R.xml.pref_notification);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        PreferenceScreen preferenceScreen = this.getPreferenceScreen();
        // The listener is not registered yet and no change event fires for a value already stored,
        // so the ringtone summary is seeded by this direct call.
        onSharedPreferenceChanged(sharedPrefs, "notifications_new_message_ringtone");

        // Each of these blocks reads one reminder flag from resources. When the flag is true, the
        // preference found on the screen is added again; when it is false, the preference is
        // removed, so that reminder is not shown.
        if (getResources().getBoolean(R.bool.medicine_reminder_enable)){
            preferenceScreen.addPreference(findPreference("notifications_medicine"));
        }else {
            preferenceScreen.removePreference(findPreference("notifications_medicine"));
        }

        if (getResources().getBoolean(R.bool.food_reminder_enable)){
            preferenceScreen.addPreference(findPreference("notifications_food"));
        }else {
            preferenceScreen.removePreference(findPreference("notifications_food"));
        }

        if (getResources().getBoolean(R.bool.exercise_reminder_enable)){
            preferenceScreen.addPreference(findPreference("notifications_exercise"));
        }else {
            preferenceScreen.removePreference(findPreference("notifications_exercise"));
        }

        if (getResources().getBoolean(R.bool.dental_reminder_enable)){
            preferenceScreen.addPreference(findPreference("notifications_brush"));
        }else {
            preferenceScreen.removePreference(findPreference("notifications_brush"));
        }

        if (getResources().getBoolean(R.bool.water_reminder_enable)){
            preferenceScreen.addPreference(findPreference("notifications_water"));
        }else {
            preferenceScreen.removePreference(findPreference("notifications_water"));
        }

        if (getResources().getBoolean(R.bool.affirmations_reminder_enable)){
            preferenceScreen.addPreference(findPreference("notifications_affirmations"));
        }else {
            preferenceScreen.removePreference(findPreference("notifications_affirmations"));
        }

        if (getResources().getBoolean(R.bool.challenges_reminder_enable)){
            preferenceScreen.addPreference(findPreference("notifications_challenges"));
        }else {
            preferenceScreen.removePreference(findPreference("notifications_challenges"));
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause so the fragment receives changes only while it is
        // visible.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }

}
