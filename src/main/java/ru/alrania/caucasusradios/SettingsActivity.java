/*
 * Hosts the preferences screen. onCreate sets the layout and puts SettingsFragment into
 * settings_container, which fills itself from R.xml.settings. The nested static getter reads a
 * purchase flag from the default shared preferences, the same store that the preference screen
 * writes to.
 */
package ru.alrania.caucasusradios;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

/**
 * Settings screen: shows R.xml.settings (title font size, buffer size).
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // A null bundle means a fresh start. After a recreation the fragment manager restores the
        // fragment itself, so adding it again would stack a second copy over the first.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
        }

        // флаг покупки, его пишут MainActivity и FavoritesActivity
        public static boolean getIsPurchased(Context context) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Returns false when the RADIO key has never been written.
            return preferences.getBoolean("RADIO", false);
        }
    }
}
