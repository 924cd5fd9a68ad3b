/*
 * Tests the Information screen. It is reached from the main activity's menu and checked through
 * the preference fragment that InfoActivity places in its content view. Summaries show saved
 * preference values, and a fifth tap on the version switches the account to admin, which adds
 * developer preferences. Dropping privileges reverses this.
 */
package fi.quadatro.seecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoTest extends AppTest {
    // the Information menu item opens the screen
    PreferenceFragment open() {
        ImageAnalyzeActivity main = start();
        shadowOf(main).clickMenuItem(R.id.information);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the intent the menu started, and its fragment is found in
        // android.R.id.content.
        return (PreferenceFragment) Robolectric.buildActivity(InfoActivity.class, intent).setup().get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    static String summary(PreferenceFragment info, String key) {
        return info.findPreference(key).getSummary().toString();
    }

    static void tap(PreferenceFragment info, String key) {
        Preference preference = info.findPreference(key);
        // Calls the click listener directly instead of simulating a touch, so preference tap
        // handlers are tested without layout.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void showsVersionBackendImageCountAndAccountType() {
        prefs.edit().putString("backendVersion", "stand-in 1").putInt("analyzedImages", 7).putInt("accountType", 1).commit();
        PreferenceFragment info = open();
        assertEquals("1.0.0", summary(info, "appVersion"));
        assertEquals("stand-in 1", summary(info, "backendVersion"));
        assertEquals("7", summary(info, "analyzedImages"));
        assertEquals("Premium", summary(info, "accountType"));
        // The build version preference is not shown to a non-admin account.
        assertNull(info.findPreference("buildVersion"));
    }

    @Test
    public void fiveTapsOnVersionGiveDeveloperOptionsUntilPrivilegesAreDropped() {
        prefs.edit().putInt("analyzedImages", 7).putInt("accountType", 0).commit();
        PreferenceFragment info = open();
        // Four taps are not enough. Developer options appear only on the fifth tap.
        for (int i = 0; i < 4; i++) {
            tap(info, "appVersion");
        }
        assertNull(info.findPreference("dropPrivileges"));
        tap(info, "appVersion");
        // Account type 2 is shown as Admin. It also reveals the full build version and the average
        // inference duration.
        assertEquals(2, prefs.getInt("accountType", 0));
        assertEquals("Admin", summary(info, "accountType"));
        assertEquals("1.0.0.315", summary(info, "buildVersion"));
        assertNotNull(info.findPreference("averageInferenceDuration"));

        // Resetting the counter updates both the saved count and the summary shown.
        tap(info, "resetImageCounter");
        assertEquals(0, prefs.getInt("analyzedImages", -1));
        assertEquals("0", summary(info, "analyzedImages"));
        // Tapping this only sets a preference flag here.
        tap(info, "consumePremium");
        assertTrue(prefs.getBoolean("consumePremium", false));

        // Dropping privileges returns the account type to 0, which is Regular, and removes the
        // developer preferences.
        tap(info, "dropPrivileges");
        assertEquals(0, prefs.getInt("accountType", -1));
        assertEquals("Regular", summary(info, "accountType"));
        assertNull(info.findPreference("buildVersion"));
        assertNull(info.findPreference("averageInferenceDuration"));
    }
}
