/*
 * Displays an information screen built from R.xml.info and values stored in the "SeeCloud" shared
 * preferences: app version, backend version, analysed image count and account type. A set of
 * developer entries is looked up once in onCreate and kept in fields. Those entries are then
 * removed from or added back to the screen depending on the stored account type. Tapping the
 * version entry enough times stores account type 2 and reveals them. The drop-privileges entry
 * stores 0 and hides them again, while the other developer entries reset the image counter or set
 * a flag.
 */
package fi.quadatro.seecloud;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

public class InfoActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment replaces the whole content view, so the activity has no layout of its own.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new InfoFragment())
                .commit();
    }

    public static class InfoFragment extends PreferenceFragment {
        /**
         * Static, so the count is shared by every fragment instance and survives the screen being
         * recreated while the process lives. Only the drop-privileges action resets it.
         */
        static int tapCount = 0;

        /**
         * These fields keep the developer preferences after they are removed from the screen. A
         * removed preference can no longer be found, so it is re-added from here.
         */
        Preference buildVersionPreference;
        Preference dropPrivilegesPreference;
        Preference resetImageCounterPreference;
        Preference consumePremiumPreference;
        Preference averageInferenceDurationPreference;

        private void showDeveloperOptions() {
            final PreferenceScreen preferenceScreen = getPreferenceScreen();
            final SharedPreferences prefs = getActivity().getSharedPreferences("SeeCloud", 0);

            buildVersionPreference.setSummary("1.0.0." + Integer.toString(315));
            preferenceScreen.addPreference(buildVersionPreference);

            dropPrivilegesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // 0 = regular account
                    prefs.edit().putInt("accountType", 0).apply();
                    // With the counter reset, five fresh taps are needed to show these options
                    // again.
                    tapCount = 0;
                    updateAccountTypeSummary(prefs);
                    hideDeveloperOptions();
                    return true;
                }
            });
            preferenceScreen.addPreference(dropPrivilegesPreference);

            resetImageCounterPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    prefs.edit().putInt("analyzedImages", 0).apply();
                    // The visible count is updated directly because onCreate only read the summary
                    // from preferences once.
                    findPreference("analyzedImages").setSummary(Integer.toString(0));
                    return true;
                }
            });
            preferenceScreen.addPreference(resetImageCounterPreference);

            consumePremiumPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // This only stores the flag; it changes neither the screen nor the account
                    // type.
                    prefs.edit().putBoolean("consumePremium", true).apply();
                    return true;
                }
            });
            preferenceScreen.addPreference(consumePremiumPreference);
            preferenceScreen.addPreference(averageInferenceDurationPreference);
        }

        private void updateAccountTypeSummary(SharedPreferences prefs) {
            // Any stored value other than 0, 1 or 2 leaves the summary as defined in the XML. That
            // includes the -1 default used when no value is stored.
            int accountType = prefs.getInt("accountType", -1);
            Preference pref = findPreference("accountType");

            if (accountType == 0) {
                pref.setSummary("Regular");
            } else if (accountType == 1) {
                pref.setSummary("Premium");
            } else if (accountType == 2) {
                pref.setSummary("Admin");
            }
        }

        private void hideDeveloperOptions() {
            final PreferenceScreen preferenceScreen = getPreferenceScreen();
            preferenceScreen.removePreference(buildVersionPreference);
            preferenceScreen.removePreference(resetImageCounterPreference);
            preferenceScreen.removePreference(dropPrivilegesPreference);
            preferenceScreen.removePreference(consumePremiumPreference);
            preferenceScreen.removePreference(averageInferenceDurationPreference);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.info);

            Preference pref = findPreference("appVersion");
            pref.setSummary("1.0.0");

            final SharedPreferences prefs = this.getActivity().getSharedPreferences("SeeCloud", 0);

            // Tapping the version five times grants the admin account type
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    tapCount++;
                    // tapCount is not reset here, so every tap from the fifth on stores 2 again
                    // and repeats showDeveloperOptions.
                    if (tapCount >= 5) {
                        prefs.edit().putInt("accountType", 2).apply();
                        updateAccountTypeSummary(prefs);
                        showDeveloperOptions();
                    }
                    return true;
                }
            });

            pref = findPreference("backendVersion");
            // Shows the backend version saved after the last successful analysis, or an empty
            // summary before there has been one.
            pref.setSummary(prefs.getString("backendVersion", ""));

            int count = prefs.getInt("analyzedImages", 0);
            pref = findPreference("analyzedImages");
            pref.setSummary(Integer.toString(count));

            // These lookups must run before hideDeveloperOptions below, which needs the references
            // to remove the entries.
            buildVersionPreference = findPreference("buildVersion");
            dropPrivilegesPreference = findPreference("dropPrivileges");
            resetImageCounterPreference = findPreference("resetImageCounter");
            consumePremiumPreference = findPreference("consumePremium");
            averageInferenceDurationPreference = findPreference("averageInferenceDuration");

            updateAccountTypeSummary(prefs);
            int accountType = prefs.getInt("accountType", -1);
            // Only account type 2 is greater than 1. Regular (0), premium (1) and unset (-1)
            // accounts all get the hidden layout.
            if (accountType > 1) {
                showDeveloperOptions();
            } else {
                hideDeveloperOptions();
            }
        }
    }
}
