/*
 * Tests adding and editing DNS records through the add and edit screens, and checks the outcome in
 * ApiStandIn's zone records rather than on screen. openAdd reaches the add screen through
 * MainActivity's menu. select moves a spinner and waits for anything its listener starts, and last
 * returns the record appended most recently to the zone. A successful save must toast and finish
 * the screen. A refused save must keep the form and leave the zone's records unchanged.
 */
package info.dravarix.cloudflaremanager;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RecordsTest extends AppTestBase {

    static AddDNSRecordActivity openAdd() {
        MainActivity main = main();
        menu(main, R.id.action_add_record);
        return next(main, AddDNSRecordActivity.class);
    }

    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // settle lets the spinner's selection callback, and any request it starts, run before the
        // form is checked.
        settle();
    }

    static Map<String, String> last() {
        // New records are appended at the end, so the last entry is the one just saved.
        return zone().records.get(zone().records.size() - 1);
    }

    @Test
    public void addsAnMxRecordWithItsPriority() {
        AddDNSRecordActivity add = openAdd();
        // Position 2 of the type spinner is MX, which shows the priority field and hides the proxy
        // switch.
        select(add.findViewById(R.id.recordTypeSpinnerAdd), 2);
        assertEquals(View.VISIBLE, add.findViewById(R.id.priorityEditTextAdd).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.useCloudFlareSwitchAdd).getVisibility());
        type(add, R.id.nameEditTextAdd, "example.com");
        type(add, R.id.valueEditTextAdd, "backup mail.example.net");
        type(add, R.id.ttlEditTextAdd, "600");
        type(add, R.id.priorityEditTextAdd, "20");
        // Saving is a menu item, so it goes through the options menu like a user's tap.
        menu(add, R.id.action_save);

        assertEquals("DNS record added successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        assertEquals("MX", last().get("type"));
        assertEquals("backup mail.example.net", last().get("content"));
        assertEquals("600", last().get("ttl"));
        assertEquals("20", last().get("prio"));
    }

    @Test
    public void addsAnARecordProxiedWithAutomaticTtl() {
        AddDNSRecordActivity add = openAdd();
        select(add.findViewById(R.id.recordTypeSpinnerAdd), 0);
        Switch proxy = add.findViewById(R.id.useCloudFlareSwitchAdd);
        assertEquals(View.VISIBLE, proxy.getVisibility());
        proxy.setChecked(true);
        ((CheckBox) add.findViewById(R.id.autoTTLCheckBoxAdd)).setChecked(true);
        // Checking automatic TTL disables the manual TTL field, so no TTL is typed for this
        // record.
        assertFalse(add.findViewById(R.id.ttlEditTextAdd).isEnabled());
        type(add, R.id.nameEditTextAdd, "blog.example.com");
        type(add, R.id.valueEditTextAdd, "192.0.2.50");
        menu(add, R.id.action_save);

        assertTrue(add.isFinishing());
        assertEquals("blog.example.com", last().get("name"));
        // A service_mode and auto_ttl of "1" record the proxy and automatic TTL choices. These are
        // the same codes MainActivity reads back when it lists records.
        assertEquals("1", last().get("service_mode"));
        assertEquals("1", last().get("auto_ttl"));
    }

    @Test
    public void aRefusedAddKeepsTheFormOpenWithItsInput() {
        // The count is taken before the screen opens, so any record added by the refused save
        // would show as a difference.
        int before = zone().records.size();
        AddDNSRecordActivity add = openAdd();
        type(add, R.id.nameEditTextAdd, "empty.example.com");
        type(add, R.id.ttlEditTextAdd, "300");
        menu(add, R.id.action_save);

        assertEquals("There was an error adding the DNS record", ShadowToast.getTextOfLatestToast());
        // After a refusal the screen stays open and keeps the typed name, so the user can correct
        // the input and retry.
        assertFalse(add.isFinishing());
        assertEquals("empty.example.com", ((EditText) add.findViewById(R.id.nameEditTextAdd)).getText().toString());
        assertEquals(before, zone().records.size());
    }

    @Test
    public void editsTheTappedRecord() {
        MainActivity main = main();
        ListView list = main.findViewById(R.id.recordListView);
        // Row 4 is an MX record with priority 10 and a TTL of 3600.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        EditDNSRecordActivity edit = next(main, EditDNSRecordActivity.class);
        settle();
        assertEquals("10", ((EditText) edit.findViewById(R.id.priorityEditText)).getText().toString());
        assertEquals(View.GONE, edit.findViewById(R.id.useCloudFlareSwitch).getVisibility());
        type(edit, R.id.valueEditText, "mx2.example.com");
        type(edit, R.id.priorityEditText, "5");
        menu(edit, R.id.action_save);

        assertEquals("DNS record updated successfully", ShadowToast.getTextOfLatestToast());
        Map<String, String> rec = zone().records.get(4);
        assertEquals("MX", rec.get("type"));
        assertEquals("mx2.example.com", rec.get("content"));
        assertEquals("5", rec.get("prio"));
        // The TTL field was not changed, so the saved record keeps the 3600 that the form was
        // filled with.
        assertEquals("3600", rec.get("ttl"));
    }
}
