/*
 * Shows and edits a domain's performance settings through the Cloudflare api_json.html endpoint,
 * using the key, email and domain copied from MainActivity. The getInfo task fetches zone_settings
 * into string fields on a background thread, then copies them onto switches, spinners and text
 * views. Spinner selections pass through onItemSelected, which turns each choice into the code
 * held in a set field. The saveSettings task sends one request per setting from those fields and
 * the development switch, then shows one toast. Both tasks start from the buttons or the options
 * menu, and getInfo also runs once when the activity is created.
 */
package info.dravarix.cloudflaremanager;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PerformanceSettingsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PerformanceSettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class PerformanceSettingsFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    /**
     * Copied from MainActivity in onActivityCreated before any task starts; every request URL is
     * built from them when the task runs.
     */
    String apiKey;
    String email;
    String domain;
    /**
     * Raw strings from the zone_settings reply, written by getInfo in doInBackground and read in
     * its onPostExecute.
     */
    String developmentMode;
    String alwaysOnline;
    String cacheLevel;
    String rocketLoader;
    String minify;
    /**
     * Start as null and are read only after loaded is set, so a reply without these keys leaves
     * them null on a first load or at the previous load's values on a refresh.
     */
    String spdy = null;
    String lazyLoad = null;
    String img = null;

    /**
     * Codes to send, written only by onItemSelected; each stays null until its spinner reports a
     * selection.
     */
    String setCacheLevel;
    String setRocketLoader;
    String setMinification;
    String setMirage;

    /**
     * Shown unchanged, with " seconds" appended, in the three TTL text views.
     */
    String challengeTTL;
    String expirationTTL;
    String cacheTTL;

    /**
     * Each task class owns one of these; it is created and shown in onPreExecute and dismissed in
     * onPostExecute.
     */
    ProgressDialog mProgressDialog;
    ProgressDialog mSaveProgressDialog;

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public PerformanceSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PerformanceSettingsFragment.
     */
    public static PerformanceSettingsFragment newInstance(String param1, String param2) {
        // The parameters go into the arguments bundle rather than fields, so onCreate can read
        // them from getArguments.
        PerformanceSettingsFragment fragment = new PerformanceSettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment is built with the public constructor and no
        // arguments are set.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Without this the framework does not call onCreateOptionsMenu, and the refresh and save
        // items never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater ) {
        inflater.inflate(R.menu.fragment_performancesettings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh and save start new task instances, the same as the on-screen buttons; true marks
        // the item handled, and other ids go to the superclass.
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            new getInfo().execute();
            return true;
        } else if (id == R.id.action_save) {
            new saveSettings().execute();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires the four spinners and three buttons and starts the first load; getView is already
     * non-null here because onCreateView has returned.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Read before the getInfo started at the end of this method, since that task builds its
        // URL from them.
        apiKey = MainActivity.API_KEY;
        email = MainActivity.EMAIL;
        domain = MainActivity.DOMAIN;

        // Cache level
        Spinner spinner = (Spinner) getView().findViewById(R.id.cacheLevelSpinner);
        // Each spinner's items come from a string-array resource. onItemSelected compares the item
        // text, and getInfo selects fixed positions, so the array entries and their order must
        // match those strings and positions.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.cache_level,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        // Rocket Loader
        spinner = (Spinner) getView().findViewById(R.id.rocketLoaderSpinner);
        adapter = ArrayAdapter.createFromResource(getActivity(), R.array.rocket_loader,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        // Minification
        spinner = (Spinner) getView().findViewById(R.id.minificationSpinner);
        adapter = ArrayAdapter.createFromResource(getActivity(), R.array.minification,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        // Image
        spinner = (Spinner) getView().findViewById(R.id.imageSpinner);
        adapter = ArrayAdapter.createFromResource(getActivity(), R.array.image,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        // Refresh button
        Button refreshButton = (Button) getView().findViewById(R.id.refreshButton);
        // Starts the same reload as the refresh menu item.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new getInfo().execute();
            }});
        Button cacheControlButton = (Button) getView().findViewById(R.id.cacheControlButton);
        cacheControlButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens a separate activity; nothing is returned to this fragment.
                Intent myIntent = new Intent(getActivity(), CacheControlActivity.class);
                startActivity(myIntent);
            }});
        Button updateButton = (Button) getView().findViewById(R.id.updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new saveSettings().execute();
            }});

        // Initial load. Its setSelection calls also feed onItemSelected, so the set fields reflect
        // the loaded values before a save.
        new getInfo().execute();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
        // One listener serves all four spinners, so the spinner's view id picks the branch.
        switch (parent.getId()) {
            case R.id.cacheLevelSpinner:
                // Matches on item text, not position; text matching none of the three leaves
                // setCacheLevel unchanged. For example, "Simplified" gives "iqs", which getInfo
                // maps back to position 1.
                if(parent.getItemAtPosition(pos).toString().equals("Aggressive")) {
                    setCacheLevel = "agg";
                } if(parent.getItemAtPosition(pos).toString().equals("Simplified")) {
                    setCacheLevel = "iqs";
                } if(parent.getItemAtPosition(pos).toString().equals("Basic")) {
                    setCacheLevel = "basic";
                }
                break;
            case R.id.rocketLoaderSpinner:
                // Same text matching: "Off" gives "0", "Automatic" gives "a" and "Manual" gives
                // "m", the codes getInfo maps back to positions 0 to 2.
                if(parent.getItemAtPosition(pos).toString().equals("Off")) {
                    setRocketLoader = "0";
                } if(parent.getItemAtPosition(pos).toString().equals("Automatic")) {
                    setRocketLoader = "a";
                } if(parent.getItemAtPosition(pos).toString().equals("Manual")) {
                    setRocketLoader = "m";
                }
                break;
            case R.id.minificationSpinner:
                // The position becomes the code directly; position 2 gives "2".
                setMinification = pos + "";
                break;
            case R.id.imageSpinner:
                // Fixed table from positions 0 to 5 to codes; position 3 gives "201", which
                // getInfo maps back to 3. Any other position leaves setMirage unchanged.
                if (pos == 0) {
                    setMirage = "0";
                } if (pos == 1) {
                    setMirage = "1";
                } if (pos == 2) {
                    setMirage = "200";
                } if (pos == 3) {
                    setMirage = "201";
                } if (pos == 4) {
                    setMirage = "170";
                } if (pos == 5) {
                    setMirage = "171";
                }
                break;

        }
    }
    /**
     * Nothing is cleared, so the set fields keep their last values.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The inflated layout holds every widget the tasks look up through getView, which is null
     * before this returns and after the view is destroyed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_performance_settings, container, false);
    }

    /**
     * Forwards the Uri to the host only while attached, since onDetach clears mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails at attach time with a message naming
        // the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onButtonPressed makes no calls into a detached activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    private void showToast(String toast, int length) {
        // Zero means short; any other value means long. Callers pass 1 for errors and 0 for
        // success.
        if (length == 0) {
            Toast toastNew = Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT);
            toastNew.show();
        } else {
            Toast toastNew = Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG);
            toastNew.show();
        }
    }

    /**
     * Sends the settings in four sequential requests. AsyncTask runs an instance only once, so
     * each save creates a new one and starts with failed false.
     */
    private class saveSettings extends AsyncTask<Void, Void, Void> {
        /**
         * Set by sendRequest when any one of the requests fails.
         */
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            mSaveProgressDialog = new ProgressDialog(getActivity());
            // Set progressdialog message
            mSaveProgressDialog.setMessage("Saving settings...");
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            mSaveProgressDialog.setIndeterminate(false);
            mSaveProgressDialog.setCancelable(false);
            mSaveProgressDialog.setCanceledOnTouchOutside(false);
            // Show progressdialog
            mSaveProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... args) {

            // The development switch is read from the view inside doInBackground, and its checked
            // state is sent as v=1 or v=0.
            if (((Switch) getView().findViewById(R.id.developmentModeSwitch)).isChecked()) {
                sendRequest("https://www.cloudflare.com/api_json.html?tkn=" + apiKey + "&email=" + Uri.encode(email) + "&a=devmode&v=1&z=" + domain);
            } else {
                sendRequest("https://www.cloudflare.com/api_json.html?tkn=" + apiKey + "&email=" + Uri.encode(email) + "&a=devmode&v=0&z=" + domain);
            }


            // Each request runs even if an earlier one failed; failed records only that at least
            // one failed. Only the email is URL-encoded, and the other values go in as they are.
            sendRequest("https://www.cloudflare.com/api_json.html?tkn=" + apiKey + "&email=" + Uri.encode(email) + "&a=cache_lvl&v=" + setCacheLevel + "&z=" + domain);
            sendRequest("https://www.cloudflare.com/api_json.html?tkn=" + apiKey + "&email=" + Uri.encode(email) + "&a=async&v=" + setRocketLoader + "&z=" + domain);
            sendRequest("https://www.cloudflare.com/api_json.html?tkn=" + apiKey + "&email=" + Uri.encode(email) + "&a=minify&v=" + setMinification + "&z=" + domain);
            return null;
        }

        /**
         * Opens the address and reads the whole body. An error, or a reply whose "result" is not
         * "success", sets failed.
         */
        protected void sendRequest(String address) {
            URL url;
            try {
                url = new URL(address);
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                // The body is decoded as UTF-8 and read line by line into one string, with a
                // newline after each line, through an 8-character buffer.
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line + "\n");
                }
                reader.close();
                con.disconnect();
                String result = sb.toString();
                // The reply must be JSON with a top-level "result" key. {"result":"error"} sets
                // failed, and a missing key throws JSONException, which also sets failed below.
                if (!new JSONObject(result).getString("result").equals("success")) {
                    failed = true;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                failed = true;
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The activity is gone (rotated or closed), and the dialog's window with it.
            if (getActivity() == null) {
                return;
            }
            // Close progressdialog
            mSaveProgressDialog.dismiss();
            // One toast covers all four requests; it does not say which one failed.
            if (failed) {
                showToast("There was an error saving the settings", 1);
            } else {
                showToast("Settings saved successfully", 0);
            }
        }
    }
    /**
     * Loads the zone settings with a single request and shows them, unless the view or activity is
     * gone.
     */
    private class getInfo extends AsyncTask<Void, Void, Void> {
        /**
         * Set once every value that the screen shows unguarded has been read.
         */
        boolean loaded = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            mProgressDialog = new ProgressDialog(getActivity());
            // Set progressdialog message
            mProgressDialog.setMessage("Loading data...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // Show progressdialog
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... args) {
            // One zone_settings call returns every value this screen shows.
            String https_url = "https://www.cloudflare.com/api_json.html?tkn=" + apiKey + "&email=" + Uri.encode(email) + "&a=zone_settings&z=" + domain;
            URL url;
            try {
                url = new URL(https_url);
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line + "\n");
                }
                reader.close();
                con.disconnect();
                String result = sb.toString();
                try {

                    // Takes the first entry of response.result.objs. A reply with an empty objs
                    // array or any missing level throws JSONException, so loaded stays false.
                    JSONObject domainInfo = new JSONObject(result).getJSONObject("response").getJSONObject("result").getJSONArray("objs").getJSONObject(0);
                    // Each getString throws when its key is absent and skips the remaining reads.
                    // Fields already assigned keep their new values, but loaded stays false.
                    developmentMode = domainInfo.getString("dev_mode");
                    alwaysOnline = domainInfo.getString("ob");
                    cacheLevel = domainInfo.getString("cache_lvl");
                    rocketLoader = domainInfo.getString("async");
                    challengeTTL = domainInfo.getString("chl_ttl");
                    expirationTTL = domainInfo.getString("exp_ttl");
                    cacheTTL = domainInfo.getString("cache_ttl");
                    minify = domainInfo.getString("minify");
                    // lazy, spdy and img are shown inside catch-all blocks, so the load counts
                    // without them.
                    loaded = true;
                    // If "lazy" is absent, spdy and img are not read either, yet loaded is already
                    // true.
                    lazyLoad = domainInfo.getString("lazy");
                    spdy = domainInfo.getString("spdy");
                    img = domainInfo.getString("img");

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
            // The activity is gone (rotated or closed), and the dialog's window with it.
            if (getActivity() == null) {
                return;
            }
            // Close progressdialog
            mProgressDialog.dismiss();
            // Reached after a network, URL or parse failure. No widget is touched, so the screen
            // keeps its earlier values.
            if (!loaded) {
                showToast("There was an error loading the settings", 1);
                return;
            }

            String isPro = PrefUtils.getFromPrefs(getActivity(), "IS_PRO", "error");
            if (!isPro.equals("false")) {
                if (isPro.equals("error")) {

                }
            }

            // The fragment's view can be gone by the time the task finishes, for example after
            // another screen replaced it, so every widget update is guarded here.
            if (getView() != null) {
                ((Switch) getView().findViewById(R.id.SPDYSwitch)).setClickable(false);
                ((Switch) getView().findViewById(R.id.lazyLoadSwitch)).setClickable(false);
                // The SPDY and lazy-load switches are made non-clickable and the image spinner is
                // disabled, so these three only display values.
                Spinner spinner = (Spinner) getView().findViewById(R.id.imageSpinner);
                spinner.getSelectedView().setEnabled(false);
                spinner.setEnabled(false);

                // "0" turns the switch off, and any other value turns it on.
                if (developmentMode.equals("0")) {
                    ((Switch) getView().findViewById(R.id.developmentModeSwitch)).setChecked(false);
                } else {
                    ((Switch) getView().findViewById(R.id.developmentModeSwitch)).setChecked(true);
                }

                if (alwaysOnline.equals("0")) {
                    ((Switch) getView().findViewById(R.id.alwaysOnlineSwitch)).setChecked(false);
                } else {
                    ((Switch) getView().findViewById(R.id.alwaysOnlineSwitch)).setChecked(true);
                }

                try {
                    // A null spdy or lazyLoad throws here, and the empty catch skips the rest of
                    // this block, leaving those switches as they were.
                    if (spdy.equals("0") || spdy.equals(null)) {
                        ((Switch) getView().findViewById(R.id.SPDYSwitch)).setChecked(false);
                    } else {
                        ((Switch) getView().findViewById(R.id.SPDYSwitch)).setChecked(true);
                    }

                    if (lazyLoad.equals("0") || lazyLoad.equals(null)) {
                        ((Switch) getView().findViewById(R.id.lazyLoadSwitch)).setChecked(false);
                    } else {
                        ((Switch) getView().findViewById(R.id.lazyLoadSwitch)).setChecked(true);
                    }
                } catch (Exception e) {

                }

                // The reverse of the mapping in onItemSelected. An unrecognised code leaves the
                // spinner where it was, and a changed selection fires onItemSelected, which
                // updates setCacheLevel.
                if (cacheLevel.equals("agg")) {
                    ((Spinner) getView().findViewById(R.id.cacheLevelSpinner)).setSelection(0);
                }
                if (cacheLevel.equals("iqs")) {
                    ((Spinner) getView().findViewById(R.id.cacheLevelSpinner)).setSelection(1);
                }
                if (cacheLevel.equals("basic")) {
                    ((Spinner) getView().findViewById(R.id.cacheLevelSpinner)).setSelection(2);
                }

                // The same reverse mapping for Rocket Loader: "0", "a" and "m" select positions 0,
                // 1 and 2, and any other value leaves the spinner unchanged.
                if (rocketLoader.equals("0")) {
                    ((Spinner) getView().findViewById(R.id.rocketLoaderSpinner)).setSelection(0);
                }
                if (rocketLoader.equals("a")) {
                    ((Spinner) getView().findViewById(R.id.rocketLoaderSpinner)).setSelection(1);
                }
                if (rocketLoader.equals("m")) {
                    ((Spinner) getView().findViewById(R.id.rocketLoaderSpinner)).setSelection(2);
                }

                ((Spinner) getView().findViewById(R.id.minificationSpinner)).setSelection(Integer.parseInt(minify));

                try {
                    // Codes map back to the positions used in onItemSelected, with "0" giving 0
                    // and "171" giving 5. A null img throws, and the catch leaves the spinner
                    // unchanged before the TTL texts are set.
                    if (img.equals("0") || img.equals(null)) {
                        ((Spinner) getView().findViewById(R.id.imageSpinner)).setSelection(0);
                    }
                    if (img.equals("1")) {
                        ((Spinner) getView().findViewById(R.id.imageSpinner)).setSelection(1);
                    }
                    if (img.equals("200")) {
                        ((Spinner) getView().findViewById(R.id.imageSpinner)).setSelection(2);
                    }
                    if (img.equals("201")) {
                        ((Spinner) getView().findViewById(R.id.imageSpinner)).setSelection(3);
                    }
                    if (img.equals("170")) {
                        ((Spinner) getView().findViewById(R.id.imageSpinner)).setSelection(4);
                    }
                    if (img.equals("171")) {
                        ((Spinner) getView().findViewById(R.id.imageSpinner)).setSelection(5);
                    }
                } catch (Exception e) {

                }



                ((TextView) getView().findViewById(R.id.challengeTTLTextView)).setText("Challenge TTL: " + challengeTTL + " seconds");
                ((TextView) getView().findViewById(R.id.expireTTLTextView)).setText("Expire TTL: " + expirationTTL + " seconds");
                ((TextView) getView().findViewById(R.id.cacheTTLTextView)).setText("Cache TTL: " + cacheTTL + " seconds");

            }

        }
    }
}
