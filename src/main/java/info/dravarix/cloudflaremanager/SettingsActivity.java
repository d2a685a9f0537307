/*
 * Preference screen that shows the stored API key and email and fills the DOMAIN_NAME list with
 * the account's zones. On create, findDomains calls the zone_load_multi action on a background
 * thread. It collects each zone's name, and whether its pro flag is non-zero, into two parallel
 * lists, and onPostExecute turns the names into list entries. Leaving through back or the home
 * button looks up the saved DOMAIN_NAME in those lists and stores the matching flag as IS_PRO,
 * which SecuritySettingsFragment reads to decide whether the SSL and WAF selections stay.
 */
package info.dravarix.cloudflaremanager;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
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

public class SettingsActivity extends PreferenceActivity{
    ProgressDialog mProgressDialog;
    /**
     * Filled in step by findDomains, so the same index gives a zone's name here and its pro flag
     * in isProArray; onBackPressed relies on that pairing.
     */
    ArrayList<String> zonesNames = new ArrayList<String>();
    ArrayList<String> isProArray = new ArrayList<String>(); // "true" or "false"

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        //set action bar
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(186, 87, 0)));

        //get preferences and set summaries
        Preference api = findPreference("PREFS_LOGIN_API_KEY");
        Preference email = findPreference("PREFS_LOGIN_EMAIL_KEY");
        // Summaries show the stored key and email, or "error" when nothing is saved under that
        // key.
        api.setSummary(PrefUtils.getFromPrefs(this, "PREFS_LOGIN_API_KEY", "error"));
        email.setSummary(PrefUtils.getFromPrefs(this, "PREFS_LOGIN_EMAIL_KEY", "error"));

        new findDomains().execute();
    }

    /**
     * Each zone name serves as both label and stored value, so DOMAIN_NAME holds the chosen name
     * itself; with no zones loaded, both arrays are empty.
     */
    protected void setListPreferenceData(ListPreference lp) {
        CharSequence[] entries = new CharSequence[zonesNames.size()];
        CharSequence[] entryValues = new CharSequence[zonesNames.size()];

        for (int i = 0; i < entries.length; i++) {
            entries[i] = zonesNames.get(i);
            entryValues[i] = zonesNames.get(i);
        }

        lp.setEntries(entries);
        // MainActivity.DOMAIN is only the default, used when DOMAIN_NAME has no stored value.
        lp.setDefaultValue(MainActivity.DOMAIN);
        lp.setEntryValues(entryValues);
    }

    @Override
    public void onBackPressed() {
        // If the stored domain matches no loaded zone, for example after a failed load, IS_PRO
        // keeps its old value; with duplicate names, the last match wins.
        String domain = PrefUtils.getFromPrefs(this, "DOMAIN_NAME", "error");

        // Save is pro preference
        for (int i = 0; i < zonesNames.size(); i++) {
            if (zonesNames.get(i).equals(domain)) {
                PrefUtils.saveToPrefs(this, "IS_PRO", isProArray.get(i));
            }
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //check if back button
        switch(item.getItemId()){
            // The action bar's home button goes through onBackPressed, so it saves IS_PRO the same
            // way before closing.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class findDomains extends AsyncTask<Void, Void, Void> {
        // Here, Void, Void, Void represents Type for param, progress, result

        /**
         * Set once the whole zone list has been read.
         */
        boolean loaded = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            mProgressDialog = new ProgressDialog(SettingsActivity.this);
            // Set progressdialog message
            mProgressDialog.setMessage("Retrieving domains...");
            mProgressDialog.setIndeterminate(false);
            //This will prevent the back button from working
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // Show progressdialog
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Credentials are read from MainActivity's static fields when the task runs; only the
            // email is URL-encoded.
            String https_url = "https://www.cloudflare.com/api_json.html?tkn="+MainActivity.API_KEY+"&email="+Uri.encode(MainActivity.EMAIL)+"&a=zone_load_multi";
            URL url;
            try {
                url = new URL(https_url);
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
                con.disconnect();
                String result = sb.toString();
                System.out.println(result);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    JSONObject response = jsonObject.getJSONObject("response");
                    JSONObject zones = response.getJSONObject("zones");
                    JSONArray jsonArray = zones.getJSONArray("objs");
                    // A zone missing "props" or "zone_name" ends the loop with a JSONException.
                    // Zones read before it stay in the lists, and loaded stays false.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject zone = jsonArray.getJSONObject(i);
                        JSONObject proDetails = zone.getJSONObject("props");
                        // "0" becomes "false", and any other pro value, such as "1", becomes
                        // "true".
                        if (proDetails.getString("pro").equals("0")) {
                            isProArray.add("false");
                        } else {
                            isProArray.add("true");
                        }
                        zonesNames.add(zone.getString("zone_name"));
                    }
                    loaded = true;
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
            // Close progressdialog
            mProgressDialog.dismiss();
            // The list is filled even after a failure, from whatever zones were collected before
            // it.
            if (!loaded) {
                showToast("There was an error retrieving the domains", 1);
            }
            ListPreference lp = (ListPreference) findPreference("DOMAIN_NAME");
            setListPreferenceData(lp);
            // Returning false lets the preference carry on with its usual click handling, which
            // opens the selection dialog.
            lp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    return false;
                }
            });
        }

    }

    /**
     * Duration 0 gives a short toast and any other value a long one; the application context is
     * used as the toast's context.
     */
    private void showToast(String string, int duration) {
        if (duration == 0) {
            Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
