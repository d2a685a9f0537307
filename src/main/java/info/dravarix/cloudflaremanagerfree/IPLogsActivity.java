/*
 * Fetches a zone's visitor IP log from Cloudflare's api_json endpoint and lists it under a banner
 * ad, with lookup actions for any tapped address. onCreate puts the ad at the top and the header
 * below it, copies the credentials and domain from MainActivity's static fields, and starts
 * loadIPs. loadIPs downloads and parses the log off the UI thread, then in onPostExecute swaps in
 * the new list, rebuilds the adapter and click handler, and updates the header with the hours
 * window held in time. A tap stores the item's address and coordinates in the clicked fields,
 * which the web lookup, map and checkThreatScore actions read later. Refresh and the hours dialog
 * both rerun loadIPs with the current time value.
 */
package info.dravarix.cloudflaremanagerfree;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import info.dravarix.cloudflaremanager.IPAddress;
import info.dravarix.cloudflaremanager.MainActivity;
import info.dravarix.cloudflaremanager.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IPLogsActivity extends ActionBarActivity {
    String email;
    String apiKey;
    String domain;
    /**
     * Hours window, kept as a string because it is pasted into the request URL and the header
     * text; only timeDialog changes it.
     */
    String time = "24";
    /**
     * Null until the first loadIPs finishes; it is replaced with a new list, never edited, and
     * both the adapter and the click handler index into it by position.
     */
    ArrayList<IPAddress> ipList;
    /**
     * Each task creates its dialog in onPreExecute and dismisses it in onPostExecute, so a load
     * and a threat check each dismiss their own.
     */
    ProgressDialog mProgressDialog;
    ProgressDialog mThreatScoreProgressDialog;

    ListView list;

    /**
     * Set together by the list's click handler just before actionDialog opens, then read by
     * openPage, openMaps and checkThreatScore; all three stay null until the first tap.
     */
    String clickedIPAddress;
    String clickedLatitude;
    String clickedLongitude;

    AdView adView;
    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iplogs);

        // Create an ad.
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AD_UNIT_ID);

        // A generated id is needed because the header's BELOW rule must name the ad view by id.
        adView.setId(generateViewId()); // this is an arbitrary id, allows for relative positioning

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the banner to the top of the parent; the 40 pixel bottom margin keeps it apart from
        // the header.
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        lp.setMargins(0, 0, 0, 40);

        adView.setLayoutParams(lp);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.ipaccesslog_layout);
        // The ad is added in code after setContentView, so it is not part of the inflated layout.
        layout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("YOUR_TEST_DEVICE_ID")  // An example device ID
                .build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        //place the header title below the ad
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The header is moved beneath the ad; passing new params replaces the ones from the XML,
        // so any rules set there no longer apply.
        p.addRule(RelativeLayout.BELOW, adView.getId());

        TextView tv = (TextView) findViewById(R.id.ipAccessLogHeaderTextView);
        tv.setLayoutParams(p);


        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(186, 87, 0)));


        // Read once here, so later changes to MainActivity's static values are only seen after the
        // activity is created again.
        apiKey = MainActivity.API_KEY;
        email = MainActivity.EMAIL;
        domain = MainActivity.DOMAIN;

        // First load, using the default 24 hour window.
        new loadIPs().execute();
    }

    /**
     * Shared by every call in the process; it starts at 1, so 0 is never handed out.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generates a view id that does not clash with aapt-generated ones.
     *
     * @return the generated view id
     */
    public static int generateViewId() {

        // Compare-and-set loop: if another thread moved the counter between get and compareAndSet,
        // the swap fails and the loop retries with the fresh value, so no id is returned twice.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            // At the top of the range, for example a counter of 0x00FFFFFF, that value is returned
            // and 1 is stored, keeping every id under the high byte.
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.iplogs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Reloads with the current time value, so a chosen window survives a refresh.
        if (id == R.id.action_refresh) {
            new loadIPs().execute();
            result = true;
        }

        else if (id == R.id.action_time) {
            timeDialog();
            result = true;
        } else {
            switch (item.getItemId()) {
                // The home/up button closes this screen rather than opening another one.
                case android.R.id.home:
                    finish();
                    result = true;
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }

        }


        return result;
    }

    /**
     * Dialog index maps to hours as 0→1, 1→6, 2→12, 3→24, 4→48, so the order must match
     * R.array.time_array; picking index 2, for example, sets time to "12".
     */
    private void timeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("View IP access log for the last number of hours:")
                .setItems(R.array.time_array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            time = "1";
                        }
                        if (which == 1) {
                            time = "6";
                        }
                        if (which == 2) {
                            time = "12";
                        }
                        if (which == 3) {
                            time = "24";
                        }
                        if (which == 4) {
                            time = "48";
                        }

                        // Reloads even when the same window is picked again; an index outside 0 to
                        // 4 leaves time unchanged but still reloads.
                        new loadIPs().execute();

                    }
                });
        builder.create().show();
    }

    /**
     * Indices 0, 1 and 2 must follow the order of R.array.action_array; any other index does
     * nothing.
     */
    private void actionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Available actions")
                .setItems(R.array.action_array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            openPage();
                        }
                        if (which == 1) {
                            openMaps();
                        }
                        if (which == 2) {
                            new checkThreatScore().execute();
                        }
                    }
                });
        builder.create().show();
    }

    private void openPage() {
        // The address from the last tap is appended to the query string as it is.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.ip-tracker.org/locator/ip-lookup.php?ip=" + clickedIPAddress));
        startActivity(browserIntent);
    }

    private void openMaps() {
        String strUri = "http://maps.google.com/maps?q=loc:" + clickedLatitude + "," + clickedLongitude + " ("
                + clickedIPAddress + ")";
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(strUri));
        // The Maps activity is named explicitly, so startActivity throws ActivityNotFoundException
        // on a device without that app.
        intent.setClassName("com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity");
        startActivity(intent);
    }

    private void showToast(String message, int length) {
        //0 shows a short toast, anything else a long one

        if (length == 0) {
            Toast toast = Toast.makeText(getApplicationContext(), message,
                    Toast.LENGTH_SHORT);
            toast.show();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), message,
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * A new instance is built for each check, so threatScore starts null every time and stays null
     * on any network or parse failure.
     */
    private class checkThreatScore extends AsyncTask<Void, Void, Void> {
        String threatScore;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mThreatScoreProgressDialog = new ProgressDialog(IPLogsActivity.this);
            mThreatScoreProgressDialog.setMessage("Checking threat score...");
            mThreatScoreProgressDialog.setIndeterminate(false);
            mThreatScoreProgressDialog.setCancelable(false);
            mThreatScoreProgressDialog.setCanceledOnTouchOutside(false);
            mThreatScoreProgressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Asks for the ip_lkup action on the address from the last tap; only the email is
            // URL-encoded.
            String https_url = "https://www.cloudflare.com/api_json.html?tkn=" + apiKey + "&email="
                    + Uri.encode(email) + "&a=ip_lkup&ip=" + clickedIPAddress;
            URL url;
            try {

                url = new URL(https_url);
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                StringBuilder sb = new StringBuilder();
                // Reads the body line by line and adds a newline after each one, so the parsed
                // text matches the response apart from line endings.
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"), 8);
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
                con.disconnect();
                String result = sb.toString();
                // The whole raw response is printed to standard output.
                System.out.println(result);
                try {
                    JSONObject jsonObj = new JSONObject(result);


                    JSONObject response = jsonObj.getJSONObject("response");

                    // The score is stored under a key equal to the address itself; if that key is
                    // missing, a JSONException is logged and threatScore stays null.
                    threatScore = response.getString(clickedIPAddress);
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
            mThreatScoreProgressDialog.dismiss();
            // A null score is the only failure signal, whatever the cause was.
            if (threatScore == null) {
                showToast("There was an error checking the threat score", 1);
            } else {
                showToast("CloudFlare reported a threat score of: " + threatScore, 1);
            }

        }
    }

    /**
     * Binds to whatever list ipList points at when it is built, which is why loadIPs builds a new
     * adapter after each swap.
     */
    private class listAdapter extends ArrayAdapter<IPAddress> {
        public listAdapter() {
            super(IPLogsActivity.this, R.layout.ip_item, ipList);

        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View itemView = view;
            // A recycled row is reused as is; only a missing one is inflated.
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.ip_item, parent, false);
            }

            // The three known classifications are capitalised for display; any other value is
            // shown as the server sent it.
            String classification = ipList.get(position).getClassification();
            if (classification.equals("regular")) {
                classification = "Regular";
            }
            if (classification.equals("threat")) {
                classification = "Threat";
            }
            if (classification.equals("crawler")) {
                classification = "Crawler";
            }

            TextView classificationText = (TextView) itemView.findViewById(R.id.item_classificationTextView);
            classificationText.setText(classification);
            TextView ipAddressText = (TextView) itemView.findViewById(R.id.item_ipAddressTextView);
            ipAddressText.setText(ipList.get(position).getIP());
            TextView hitsText = (TextView) itemView.findViewById(R.id.item_hitsTextView);
            // Hits, latitude and longitude are shown as the strings taken from the JSON.
            hitsText.setText("Hits: " + ipList.get(position).getHits());
            TextView coordinatesText = (TextView) itemView.findViewById(R.id.item_coordinatesTextView);
            coordinatesText.setText("Coordinates: " + ipList.get(position).getLatitude() + ", " + ipList.get(position)
                    .getLongitude());

            return itemView;
        }
    }

    private class loadIPs extends AsyncTask<Void, Void, Void> {
        /**
         * Filled off the UI thread and handed to ipList in onPostExecute, so the shown list never
         * changes under the adapter. loaded is set once every entry has been read.
         */
        ArrayList<IPAddress> loadedIPs;
        boolean loaded = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(IPLogsActivity.this);
            mProgressDialog.setMessage("Loading IP logs...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {


            // Both time and domain are read on the background thread when the request is built;
            // hours carries the window chosen in timeDialog.
            String https_url = "https://www.cloudflare.com/api_json.html?tkn=" + apiKey + "&email="
                    + Uri.encode(email) + "&a=zone_ips&geo=1&z=" + domain + "&hours=" + time;
            URL url;
            try {

                url = new URL(https_url);
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"), 8);
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
                con.disconnect();
                String result = sb.toString();
                System.out.println(result);
                try {
                    JSONObject jsonObj = new JSONObject(result);


                    JSONObject response = jsonObj.getJSONObject("response");

                    // Every entry must have ip, classification, hits, latitude and longitude; a
                    // missing key throws JSONException and ends the loop early.
                    JSONArray ips = response.getJSONArray("ips");

                    // looping through all IPs
                    loadedIPs = new ArrayList<IPAddress>();


                    // If entry 3 of 10 fails, loadedIPs keeps the first two entries and loaded
                    // stays false, so the screen shows those two along with the error toast.
                    for (int i = 0; i < ips.length(); i++) {
                        JSONObject ip = ips.getJSONObject(i);

                        loadedIPs.add(new IPAddress(ip.getString("ip"), ip.getString("classification"),
                                ip.getString("hits"), ip.getString("latitude"), ip
                                .getString
                                        ("longitude")));

                    }
                    // Reached only when every entry has been parsed.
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
            mProgressDialog.dismiss();
            // When the request fails before the list is created, the previous ipList stays in
            // place, so old entries remain on screen.
            if (loadedIPs != null) {
                ipList = loadedIPs;
            }
            // A shown toast is the only sign of failure; a partly parsed list is still displayed.
            if (!loaded) {
                showToast("There was an error loading the IP logs", 1);
            }
            // the first load may have failed before any list was built
            if (ipList == null) {
                ipList = new ArrayList<IPAddress>();
            }
            // A new adapter is needed because ipList may now point at a different list object.
            ArrayAdapter<IPAddress> adapter = new listAdapter();
            list = (ListView) findViewById(R.id.ipListView);
            list.setAdapter(adapter);
            // The listener is set again on each load; it reads ipList at tap time, so it always
            // uses the list the adapter shows.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View viewClicked,
                                        int position, long id) {
                    // Position lines up with ipList because the adapter was built from this same
                    // list.
                    IPAddress clickedIP = ipList.get(position);
                    clickedIPAddress = clickedIP.getIP();
                    clickedLatitude = clickedIP.getLatitude();
                    clickedLongitude = clickedIP.getLongitude();
                    actionDialog();


                }
            });
            TextView ipLogHeader = (TextView) findViewById(R.id.ipAccessLogHeaderTextView);

            // For time "6" the header reads IP ACCESS LOG (LAST 6 HOURS); it is updated even when
            // the load failed.
            ipLogHeader.setText("IP ACCESS LOG (LAST " + time + " HOURS)");

        }

    }


}
