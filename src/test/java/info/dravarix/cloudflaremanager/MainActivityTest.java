/*
 * Tests MainActivity the way a user meets it. One test checks the loaded record list and the
 * hand-off of a tapped record to the edit screen. Another follows a first start with nothing
 * stored, through settings, to a loaded zone, and a third checks a key the API refuses. Each test
 * starts from the key, e-mail and zone stored by AppTestBase and overwrites them with store before
 * opening the activity when needed.
 */
package info.dravarix.cloudflaremanager;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.ApiStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @Test
    public void listsTheZoneRecordsAndOpensOneForEditing() {
        MainActivity main = main();
        ListView list = main.findViewById(R.id.recordListView);

        // The row count must equal the zone's record count, so every record returned was parsed.
        assertEquals(zone().records.size(), list.getCount());
        assertEquals("CNAME", row(list, 2, R.id.item_typeTextView));
        assertEquals("www.example.com", row(list, 2, R.id.item_nameTextView));
        assertEquals("example.com", row(list, 2, R.id.item_valueTextView));

        // Row 2 is the CNAME, and its rec_id must arrive unchanged at the edit screen through the
        // intent.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        EditDNSRecordActivity edit = next(main, EditDNSRecordActivity.class);
        assertEquals(zone().records.get(2).get("rec_id"), edit.clickedDNSRecord.getID());
        assertEquals("www.example.com", ((EditText) edit.findViewById(R.id.nameEditText)).getText().toString());
        // The record is proxied and uses automatic TTL, so the switch is on and the TTL field is
        // disabled.
        assertTrue(((Switch) edit.findViewById(R.id.useCloudFlareSwitch)).isChecked());
        assertFalse(edit.findViewById(R.id.ttlEditText).isEnabled());
    }

    @Test
    public void firstStartGoesToSettingsWhereKeyEmailAndZoneAreChosen() {
        // All three values are blanked before the activity is built, so onCreate finds no key and
        // starts SettingsActivity.
        store("PREFS_LOGIN_API_KEY", "");
        store("PREFS_LOGIN_EMAIL_KEY", "");
        store("DOMAIN_NAME", "");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = open(controller);

        SettingsActivity settings = next(main, SettingsActivity.class);
        ((EditTextPreference) settings.findPreference("PREFS_LOGIN_API_KEY")).setText(ApiStandIn.key);
        ((EditTextPreference) settings.findPreference("PREFS_LOGIN_EMAIL_KEY")).setText(ApiStandIn.email);
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // Pausing and resuming makes onResume reread the preferences, as returning from settings
        // would, and load the records.
        controller.pause().resume();
        settle();

        menu(main, R.id.action_settings);
        settings = next(main, SettingsActivity.class);
        ListPreference domains = (ListPreference) settings.findPreference("DOMAIN_NAME");
        // The zones offered must match ApiStandIn's zones in order. That list can only load once
        // the key and e-mail above have been stored.
        assertArrayEquals(ApiStandIn.zones.keySet().toArray(), domains.getEntries());
        domains.setValue("example.org");
        settings.onBackPressed();
        // Picking example.org stores IS_PRO as true. The "error" default would come back if the
        // key had never been written.
        assertEquals("true", PrefUtils.getFromPrefs(RuntimeEnvironment.getApplication(), "IS_PRO", "error"));

        controller.pause().resume();
        settle();
        ListView list = main.findViewById(R.id.recordListView);
        // After resuming, the list holds example.org's records instead of those of the zone that
        // logIn stored.
        assertEquals(ApiStandIn.zones.get("example.org").records.size(), list.getCount());
        assertEquals("example.org", row(list, 0, R.id.item_nameTextView));
    }

    @Test
    public void aRefusedKeyShowsTheErrorAndNoRecords() {
        // With this key the load is refused, so the error toast shows and the list stays empty.
        // Because a key is stored, no settings screen is started.
        store("PREFS_LOGIN_API_KEY", "not-the-key");
        MainActivity main = main();

        assertEquals("There was an error loading the DNS records", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) main.findViewById(R.id.recordListView)).getCount());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
