/*
 * Robolectric tests of the settings screen: each test opens SettingsActivity and takes the
 * SettingsFragment placed as its content. The first test checks the order of the top preferences
 * and which reminder switches appear; the second writes to the default shared preferences before
 * and after opening the screen and checks the summaries shown.
 */
package com.fentadex.nutrifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.fentadex.nutrifi.fragments.SettingsFragment;
import com.fentadex.vipulverma.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a fresh application, so values written here last only for that
     * test.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private SettingsFragment open() {
        // setup() takes the activity through create, start and resume, so its fragment is attached
        // before the lookup below.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void showsGeneralThenNotificationsWithTheEnabledReminders() {
        PreferenceScreen screen = open().getPreferenceScreen();
        // Indexes 0 to 2 fix the order of top-level children: units, then the notifications
        // category, then the ringtone, which sits beside that category rather than inside it.
        assertEquals("units", screen.getPreference(0).getKey());
        assertEquals(app.getString(R.string.pref_header_notifications), ((PreferenceCategory) screen.getPreference(1)).getTitle());
        assertEquals("notifications_new_message_ringtone", screen.getPreference(2).getKey());
        // Each row pairs a reminder key with the boolean resource that decides whether its switch
        // is shown; findPreference also searches nested groups.
        Object[][] reminders = {{"notifications_medicine", R.bool.medicine_reminder_enable}, {"notifications_food", R.bool.food_reminder_enable},
                {"notifications_exercise", R.bool.exercise_reminder_enable}, {"notifications_brush", R.bool.dental_reminder_enable},
                {"notifications_water", R.bool.water_reminder_enable}, {"notifications_affirmations", R.bool.affirmations_reminder_enable},
                {"notifications_challenges", R.bool.challenges_reminder_enable}};
        for (Object[] reminder : reminders) {
            // The key is the failure message; e.g. with water_reminder_enable false,
            // notifications_water must not be found.
            assertEquals(reminder[0].toString(), app.getResources().getBoolean((Integer) reminder[1]),
                    screen.findPreference(reminder[0].toString()) != null);
        }
    }

    @Test
    public void summariesFollowTheStoredValues() {
        // Written before open(), so the empty value already shows as silent when the screen is
        // built.
        prefs.edit().putString("notifications_new_message_ringtone", "").commit();
        SettingsFragment fragment = open();
        assertEquals(app.getString(R.string.pref_ringtone_silent), fragment.findPreference("notifications_new_message_ringtone").getSummary());

        prefs.edit().putString("units", "imperial").commit();
        // Idling the main looper runs whatever the change posted there before the summary is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Imperial", fragment.findPreference("units").getSummary());
        // A value that matches no list entry leaves the summary at "Imperial".
        prefs.edit().putString("units", "unknown").commit();
        assertEquals("Imperial", fragment.findPreference("units").getSummary());
        prefs.edit().putBoolean("notifications_food", false).commit();
        assertEquals("false", fragment.findPreference("notifications_food").getSummary());
    }
}
