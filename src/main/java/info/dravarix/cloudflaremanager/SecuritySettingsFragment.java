/*
 * Shows and edits a zone's security settings through Cloudflare's JSON client API. getInfo runs at
 * start and from the refresh button or menu item. It fetches zone_settings for MainActivity's
 * domain on a background thread into the fragment's string fields. Its onPostExecute then copies
 * those fields into the switches and spinners. Choosing a security level stores its API code in
 * setSecurityLevel through onItemSelected, and saveSettings sends that code with the sec_lvl
 * action and reports the outcome in a toast. The IS_PRO preference, written by SettingsActivity,
 * decides whether the SSL and WAF spinners keep the loaded values or fall back to their first
 * entry.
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
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecuritySettingsFragment extends Fragment implements AdapterView.OnItemSelectedListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Copied from MainActivity's static fields in onActivityCreated and not refreshed afterwards;
     * both tasks build their request URLs from these copies.
     */
    String apiKey;
    String email;
    String domain;
    /**
     * API code taken from the security level spinner, one of eoff, low, med, high or help; it is
     * null until onItemSelected first runs, and it is the value saveSettings sends.
     */
    String setSecurityLevel;
    /**
     * Raw values from the last zone_settings response, written by getInfo on its background thread
     * and read in its onPostExecute. They live on the fragment, so a later load that fails partway
     * can leave older values in place.
     */
    String securityLevel;
    String sse;
    String emailObfuscation;
    String browserIntegrityCheck;
    String hotlinkProtection;
    String sslStatus;
    String wafProfile;

    /**
     * Loading and saving use separate dialog fields; each is created by its task's onPreExecute
     * and dismissed by that task's onPostExecute.
     */
    ProgressDialog mProgressDialog;
    ProgressDialog mSaveProgressDialog;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SecuritySettingsFragment.
     */
    public static SecuritySettingsFragment newInstance(String param1, String param2) {
        // Both strings go into the argument bundle, which onCreate reads back into mParam1 and
        // mParam2.
        SecuritySettingsFragment fragment = new SecuritySettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SecuritySettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Needed for onCreateOptionsMenu to be called, which is what puts the refresh and save
        // items on screen.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_performancesettings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each click starts a new task instance, since an AsyncTask can be executed only once;
        // these run the same tasks as the on-screen buttons.
        if (id == R.id.action_refresh) {
            new getInfo().execute();
        } else if (id == R.id.action_save) {
            new saveSettings().execute();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        apiKey = MainActivity.API_KEY;
        email = MainActivity.EMAIL;
        domain = MainActivity.DOMAIN;

        // Every spinner gets this fragment as its listener, but onItemSelected acts only on the
        // security level spinner.
        Spinner securityLevelSpinner = (Spinner) getView().findViewById(R.id.securityLevelSpinner);
        ArrayAdapter<CharSequence> securityLevelAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.security_level, android.R.layout.simple_spinner_item);
        securityLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        securityLevelSpinner.setAdapter(securityLevelAdapter);
        securityLevelSpinner.setOnItemSelectedListener(this);

        // getInfo uses the numeric ssl value directly as the selection index, so the order of
        // R.array.ssl must match those numbers.
        Spinner sslSpinner = (Spinner) getView().findViewById(R.id.sslStatusSpinner);
        ArrayAdapter<CharSequence> sslAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.ssl, android.R.layout.simple_spinner_item);
        sslAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sslSpinner.setAdapter(sslAdapter);
        sslSpinner.setOnItemSelectedListener(this);

        // getInfo selects positions 0, 1 and 2 for off, low and high, so R.array.waf_profile must
        // list them in that order.
        Spinner wafSpinner = (Spinner) getView().findViewById(R.id.wafSpinner);
        ArrayAdapter<CharSequence> wafAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.waf_profile, android.R.layout.simple_spinner_item);
        wafAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        wafSpinner.setAdapter(wafAdapter);
        wafSpinner.setOnItemSelectedListener(this);

        Button refreshButton = (Button) getView().findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new getInfo().execute();
            }
        });

        Button blacklistWhitelistButton = (Button) getView().findViewById(R.id.blacklistWhitelistButton);
        blacklistWhitelistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        BlacklistWhitelistActivity.class);
                startActivity(intent);
            }
        });
        Button updateButton = (Button) getView().findViewById(R.id.updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new saveSettings().execute();
            }
        });

        // The initial load runs here because getView() is only non-null after onCreateView, and
        // the listeners above must already be attached when the task sets the spinners.
        new getInfo().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_security_settings, container, false);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host activity must implement OnFragmentInteractionListener; otherwise attaching fails
     * with a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
        // Cleared so that onButtonPressed does nothing once the fragment is detached.
        mListener = null;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Positions map to API codes as 0 eoff, 1 low, 2 med, 3 high, 4 help, mirroring the checks
        // in getInfo.onPostExecute. A position outside 0 to 4 keeps the previous code, and
        // selections in the SSL and WAF spinners change nothing here.
        switch (parent.getId()) {
            case R.id.securityLevelSpinner:
                if (pos == 0) {
                    setSecurityLevel = "eoff";
                }
                if (pos == 1) {
                    setSecurityLevel = "low";
                }
                if (pos == 2) {
                    setSecurityLevel = "med";
                }
                if (pos == 3) {
                    setSecurityLevel = "high";
                }
                if (pos == 4) {
                    setSecurityLevel = "help";
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Loads zone_settings in the background and fills the screen on the UI thread; AsyncTask runs
     * onPostExecute only after doInBackground returns, so the fragment fields it wrote are
     * complete by then.
     */
    private class getInfo extends AsyncTask<Void, Void, Void> {
        // Here, Void, Void, Void represents Type for param, progress, result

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
            //This will prevent the back button from working
            mProgressDialog.setCancelable(false);
            // Touches outside are ignored as well, so the dialog stays up until onPostExecute
            // dismisses it.
            mProgressDialog.setCanceledOnTouchOutside(false);
            // Show progressdialog
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only the email goes through Uri.encode, so characters such as '+' or '@' in it reach
            // the server intact; the token and domain are appended as they are.
            String https_url = "https://www.cloudflare.com/api_json.html?tkn=" + apiKey + "&email=" + Uri.encode(email) + "&a=zone_settings&z=" + domain;
            URL url;
            try {
                url = new URL(https_url);
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                // The reader uses a buffer of 8 characters; lines are joined back with newlines,
                // which the JSON parser treats as whitespace.
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
                con.disconnect();
                String result = sb.toString();
                JSONObject jsonObject;
                try {
                    // Expected shape is response.result.objs, with the zone's settings in the
                    // first array element. A missing key or an empty objs array throws
                    // JSONException before loaded is set, so the screen shows the error toast.
                    jsonObject = new JSONObject(result);
                    JSONObject response = jsonObject.getJSONObject("response");
                    JSONObject resultObject = response.getJSONObject("result");
                    JSONArray jsonArray = resultObject.getJSONArray("objs");
                    JSONObject domainInfo = jsonArray.getJSONObject(0);
                    sse = domainInfo.getString("sse");
                    emailObfuscation = domainInfo.getString("email_filter");
                    browserIntegrityCheck = domainInfo.getString("bic");
                    hotlinkProtection = domainInfo.getString("hotlink");
                    securityLevel = domainInfo.getString("sec_lvl");
                    // ssl and waf_profile are shown inside catch-all blocks, so the load counts
                    // without them.
                    loaded = true;
                    // If either key is missing, the catch below still runs, but loaded is already
                    // true, so the screen is filled and these two fields keep whatever they held
                    // before.
                    sslStatus = domainInfo.getString("ssl");
                    wafProfile = domainInfo.getString("waf_profile");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (MalformedURLException e) {
                // Network and URL errors are only logged here; onPostExecute reports them through
                // loaded staying false.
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
            // Checked before any widget is touched, because on a failed load the five fields read
            // without guards may be null or left over from an earlier load.
            if (!loaded) {
                showToast("There was an error loading the settings", 1);
                return;
            }
            // Disable the SSL and WAF spinners
            if (getView() != null) {
                Spinner sslSpinner = (Spinner) getView().findViewById(R.id.sslStatusSpinner);
                // Both the shown item view and the spinner itself are disabled, so the loaded SSL
                // and WAF values are display-only.
                sslSpinner.getSelectedView().setEnabled(false);
                sslSpinner.setEnabled(false);
                Spinner wafSpinner = (Spinner) getView().findViewById(R.id.wafSpinner);
                wafSpinner.getSelectedView().setEnabled(false);
                wafSpinner.setEnabled(false);
                // Set SSE switch
                if (sse.equals("0")) {
                    ((Switch) getView().findViewById(R.id.sseSwitch)).setChecked(false);
                } else {
                    ((Switch) getView().findViewById(R.id.sseSwitch)).setChecked(true);
                }
                // Set email obfuscation switch
                if (emailObfuscation.equals("0")) {
                    ((Switch) getView().findViewById(R.id.emailObfuscationSwitch)).setChecked(false);
                } else {
                    ((Switch) getView().findViewById(R.id.emailObfuscationSwitch)).setChecked(true);
                }
                // Set browser integrity check switch
                if (browserIntegrityCheck.equals("0")) {
                    ((Switch) getView().findViewById(R.id.browserIntegrityCheckSwitch)).setChecked(false);
                } else {
                    ((Switch) getView().findViewById(R.id.browserIntegrityCheckSwitch)).setChecked(true);
                }
                // Set hotlink protection switch
                if (hotlinkProtection.equals("0")) {
                    ((Switch) getView().findViewById(R.id.hotlinkProtectionSwitch)).setChecked(false);
                } else {
                    ((Switch) getView().findViewById(R.id.hotlinkProtectionSwitch)).setChecked(true);
                }
                // Set security level
                if (securityLevel.equals("eoff")) {
                    ((Spinner) getView().findViewById(R.id.securityLevelSpinner)).setSelection(0);
                }
                // The level checks are independent ifs: at most one matches, and an unknown code
                // leaves the spinner where it was. A changed selection is reported to
                // onItemSelected, which keeps setSecurityLevel in step with the loaded level.
                if (securityLevel.equals("low")) {
                    ((Spinner) getView().findViewById(R.id.securityLevelSpinner)).setSelection(1);
                }
                if (securityLevel.equals("med")) {
                    ((Spinner) getView().findViewById(R.id.securityLevelSpinner)).setSelection(2);
                }
                if (securityLevel.equals("high")) {
                    ((Spinner) getView().findViewById(R.id.securityLevelSpinner)).setSelection(3);
                }
                if (securityLevel.equals("help")) {
                    ((Spinner) getView().findViewById(R.id.securityLevelSpinner)).setSelection(4);
                }
                // Set WAF profile
                try {
                    // wafProfile is null if the response lacked waf_profile. The
                    // NullPointerException from equals is caught by the empty block, leaving the
                    // spinner unchanged. The SSL block below works the same way: it uses sslStatus
                    // as a position, so "2" selects the third entry, and a null or non-numeric
                    // value throws and is ignored.
                    if (wafProfile.equals("off")) {
                        ((Spinner) getView().findViewById(R.id.wafSpinner)).setSelection(0);
                    }
                    if (wafProfile.equals("low")) {
                        ((Spinner) getView().findViewById(R.id.wafSpinner)).setSelection(1);
                    }
                    if (wafProfile.equals("high")) {
                        ((Spinner) getView().findViewById(R.id.wafSpinner)).setSelection(2);
                    }
                } catch (Exception e) {

                }

                // Set SSL status
                try {
                    ((Spinner) getView().findViewById(R.id.sslStatusSpinner)).setSelection(Integer.parseInt(sslStatus));
                } catch (Exception e) {

                }

                // If the account is not professional, reset SSL status and WAF profile to the first entry
                String isPro = PrefUtils.getFromPrefs(getActivity(), "IS_PRO", "error");
                // IS_PRO is written by SettingsActivity. Any value other than "false" or the
                // default "error" keeps the loaded SSL and WAF selections, so a missing preference
                // resets both spinners to position 0.
                if (isPro.equals("false") || isPro.equals("error")) {
                    try {
                        ((Spinner) getView().findViewById(R.id.sslStatusSpinner)).setSelection(0);
                        ((Spinner) getView().findViewById(R.id.wafSpinner)).setSelection(0);
                    } catch (Exception e) {

                    }
                }
            }
        }

    }

    /**
     * Duration 0 gives a short toast and any other value a long one; the error messages pass 1.
     */
    private void showToast(String string, int duration) {
        if (duration == 0) {
            Toast toast = Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            Toast toast = Toast.makeText(getActivity(), string, Toast.LENGTH_LONG);
            toast.show();
        }
    }


    /**
     * Sends the chosen security level and reports the outcome. failed is written on the background
     * thread and read in onPostExecute, which AsyncTask runs after doInBackground has returned.
     */
    private class saveSettings extends AsyncTask<Void, Void, Void> {
        // Here, Void, Void, Void represents Type for param, progress, result

        /**
         * Set by sendRequest when the request fails.
         */
        boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            mSaveProgressDialog = new ProgressDialog(getActivity());
            // Set progressdialog message
            mSaveProgressDialog.setMessage("Saving settings...");
            mSaveProgressDialog.setIndeterminate(false);
            //This will prevent the back button from working
            mSaveProgressDialog.setCancelable(false);
            mSaveProgressDialog.setCanceledOnTouchOutside(false);
            // Show progressdialog
            mSaveProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // setSecurityLevel is concatenated as it is, so if the spinner has never reported a
            // selection, the query carries the text "null".
            sendRequest("https://www.cloudflare.com/api_json.html?tkn="+apiKey+"&email="+Uri.encode(email)+"&a=sec_lvl&v="+setSecurityLevel+"&z="+domain);

            return null;
        }

        /**
         * The connection keeps its default request method. The response is read to the end; an
         * error, or a "result" other than "success", sets failed.
         */
        protected void sendRequest(String https_url) {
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
                // The top-level "result" must equal "success". A body that is not JSON, or lacks
                // that key, throws JSONException and also counts as a failure.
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
                // Returning here also skips the toast, which needs the activity as its context.
                return;
            }
            // Close progressdialog
            mSaveProgressDialog.dismiss();
            if (failed) {
                showToast("There was an error saving the settings", 1);
            } else {
                showToast("Settings saved successfully", 0);
            }
        }



    }

    /**
     * Hosts implement this to receive the Uri passed to onButtonPressed; onAttach enforces it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
