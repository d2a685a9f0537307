/*
 * Loads and lists the DNS records of the stored zone and routes to every other screen. onResume
 * reads the key, e-mail and zone from PrefUtils into the public static fields that other
 * activities copy, and starts loadRecords when a key is stored. loadRecords fetches all records on
 * a background thread, parses them into DNSRecord objects, and on the main thread swaps them into
 * recordList behind listAdapter. Tapping a row hands that DNSRecord to the edit screen. Menu items
 * start activities or place a settings fragment in the container on the back stack, and a back
 * stack listener hides the list while any fragment entry exists.
 */
package info.dravarix.cloudflaremanager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher screen: lists the DNS records of the chosen zone and opens every other screen from its
 * menu. The performance and security settings are shown inside it as fragments.
 */
public class MainActivity extends Activity implements PerformanceSettingsFragment.OnFragmentInteractionListener,
        SecuritySettingsFragment.OnFragmentInteractionListener {

    /**
     * Read from the stored preferences on every resume. The other screens copy them when they
     * start.
     */
    public static String API_KEY, EMAIL, DOMAIN;

    /**
     * This is the adapter's own backing list. loadRecords changes it only on the main thread, in
     * onPostExecute, and then notifies the adapter.
     */
    ArrayList<DNSRecord> recordList = new ArrayList<DNSRecord>();
    ArrayAdapter<DNSRecord> adapter;
    ListView list;
    /**
     * Set in each loadRecords.onPreExecute and dismissed in the matching onPostExecute.
     */
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(186, 87, 0)));

        // The adapter wraps recordList itself, so clearing and refilling that list shows on screen
        // after notifyDataSetChanged.
        adapter = new listAdapter();
        list = (ListView) findViewById(R.id.recordListView);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
                Intent intent = new Intent(MainActivity.this, EditDNSRecordActivity.class);
                // The position indexes recordList directly because the adapter shows that list in
                // order. DNSRecord is passed as an intent extra, so it must be Serializable or
                // Parcelable.
                intent.putExtra("DNSRecord", recordList.get(position));
                startActivity(intent);
            }
        });

        // The record list is hidden while a settings fragment is shown; back brings it back.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Example: after showFragment the count is 1 and the list becomes GONE. Popping
                // back to 0 makes it VISIBLE again.
                list.setVisibility(getFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });

        // Nothing can be loaded without an API key, so a first start goes to the settings.
        if (PrefUtils.getFromPrefs(this, "PREFS_LOGIN_API_KEY", "").isEmpty()) {
            // This check runs only in onCreate. While the key stays empty, onResume skips loading.
            // Once settings has saved a key and this screen resumes, the records load.
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Empty defaults keep these fields non-null, so the isEmpty check below and the URL built
        // in loadRecords never see null.
        API_KEY = PrefUtils.getFromPrefs(this, "PREFS_LOGIN_API_KEY", "");
        EMAIL = PrefUtils.getFromPrefs(this, "PREFS_LOGIN_EMAIL_KEY", "");
        DOMAIN = PrefUtils.getFromPrefs(this, "DOMAIN_NAME", "");
        // Reloaded on every return, so a record added or edited on another screen shows at once.
        if (!API_KEY.isEmpty()) {
            // A fresh task is made on every resume because an AsyncTask runs only once.
            new loadRecords().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_record) {
            startActivity(new Intent(this, AddDNSRecordActivity.class));
        } else if (id == R.id.action_performance) {
            showFragment(new PerformanceSettingsFragment());
        } else if (id == R.id.action_security) {
            showFragment(new SecuritySettingsFragment());
        } else if (id == R.id.action_ip_logs) {
            // The IP log screen lives in another package and is started with no extras.
            startActivity(new Intent(this, info.dravarix.cloudflaremanagerfree.IPLogsActivity.class));
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            // Unhandled ids go to the framework, which returns false. Items added by the
            // fragments, such as save and refresh, then reach the fragments' own handlers.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever fragment the container holds. addToBackStack lets back undo the
        // change, and each change fires the listener set in onCreate.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    // 0 gives a short toast, and any other value gives a long one.
    private void showToast(String message, int duration) {
        if (duration == 0) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    private class listAdapter extends ArrayAdapter<DNSRecord> {
        public listAdapter() {
            // The adapter is backed by the same recordList instance that loadRecords refills.
            super(MainActivity.this, R.layout.record_item, recordList);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View itemView = view;
            // A recycled row is reused and only a missing row is inflated. All three text fields
            // are set either way, so no stale text from an earlier record remains.
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.record_item, parent, false);
            }
            DNSRecord record = recordList.get(position);
            ((TextView) itemView.findViewById(R.id.item_typeTextView)).setText(record.getType());
            ((TextView) itemView.findViewById(R.id.item_nameTextView)).setText(record.getName());
            ((TextView) itemView.findViewById(R.id.item_valueTextView)).setText(record.getValue());
            return itemView;
        }
    }

    /**
     * Loads every record of DOMAIN with rec_load_all and replaces the list's contents.
     */
    private class loadRecords extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the background thread and read by onPostExecute, which runs only after
         * doInBackground has returned.
         */
        ArrayList<DNSRecord> records;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(MainActivity.this);
            mProgressDialog.setMessage("Loading DNS records...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The e-mail is URI-encoded because an address can hold characters such as @ and +
            // that have a meaning in a query string.
            String https_url = "https://www.cloudflare.com/api_json.html?tkn=" + API_KEY + "&email=" + Uri.encode(EMAIL)
                    + "&a=rec_load_all&z=" + DOMAIN;
            try {
                HttpsURLConnection con = (HttpsURLConnection) new URL(https_url).openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
                con.disconnect();
                try {
                    // The records must sit in an array at response.recs.objs. A missing level
                    // throws JSONException before records is assigned.
                    JSONArray objs = new JSONObject(sb.toString()).getJSONObject("response")
                            .getJSONObject("recs").getJSONArray("objs");
                    // Records are collected in a local list and assigned only once all of them
                    // parse. If one record fails halfway, the earlier ones are dropped and no
                    // partial list is shown.
                    ArrayList<DNSRecord> loaded = new ArrayList<DNSRecord>();
                    for (int i = 0; i < objs.length(); i++) {
                        JSONObject rec = objs.getJSONObject(i);
                        // service_mode "1" means the record is proxied, auto_ttl "1" that its TTL
                        // is automatic.
                        loaded.add(new DNSRecord(rec.getString("type"), rec.getString("name"),
                                rec.getString("content"), rec.getString("ttl"), rec.getString("prio"),
                                rec.getString("rec_id"), rec.getString("service_mode").equals("1"),
                                rec.getString("auto_ttl").equals("1")));
                    }
                    // Left null on any error, which onPostExecute reports.
                    records = loaded;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mProgressDialog.dismiss();
            // On error the current list is left alone, so records from an earlier successful load
            // stay on screen.
            if (records == null) {
                showToast("There was an error loading the DNS records", 1);
                return;
            }
            // The list is cleared and refilled in place, not replaced, because the adapter holds
            // this very list object.
            recordList.clear();
            recordList.addAll(records);
            adapter.notifyDataSetChanged();
        }
    }
}
