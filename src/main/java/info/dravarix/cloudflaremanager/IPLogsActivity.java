/*
 * Lists the IP addresses that reached the zone in the last chosen number of hours, showing the
 * classification, hits and coordinates from the CloudFlare zone_ips call. loadIPs fetches and
 * parses the data off the UI thread, then replaces ipList and builds a new adapter and click
 * listener. The refresh action and the time dialog both run loadIPs again. Tapping a row stores
 * that row's address and coordinates in the clicked* fields, which the three actions in
 * actionDialog then read. The time field is shared by the request URL and the list header.
 */
package info.dravarix.cloudflaremanager;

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

public class IPLogsActivity extends ActionBarActivity {
	
	ProgressDialog mProgressDialog;
	ProgressDialog mThreatScoreProgressDialog;
	
	String apiKey;
	String email;
	String domain;
	/**
	 * Hours to look back, as a string. It starts at "24", and timeDialog sets it to 1, 6, 12, 24
	 * or 48.
	 */
	String time = "24";
	/**
	 * These three are set together by the list's item click listener just before actionDialog
	 * opens.
	 */
	String clickedIPAddress;
	String clickedLatitude;
	String clickedLongitude;
	
	/**
	 * Null until the first load finishes. The adapter and the click listener both index into it by
	 * position.
	 */
	ArrayList<IPAddress> ipList;
	
	ListView list;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_iplogs);
		
		//Set action bar color.
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(186, 87, 0)));
		
		//Set API values.
		apiKey = MainActivity.API_KEY;
		email = MainActivity.EMAIL;
		domain = MainActivity.DOMAIN;
		
		// The first load starts as soon as the screen is created, using the default of 24 hours.
		new loadIPs().execute();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.iplogs, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean returnVal = true;
		int id = item.getItemId();
		if (id == R.id.action_refresh) {
			new loadIPs().execute();
		}
		else if (id == R.id.action_time) {
			timeDialog();
		}
		else {
			switch (item.getItemId()) {
				case android.R.id.home:
					finish();
				break;
				default: returnVal = super.onOptionsItemSelected(item);
			}
		}
		return returnVal;
	}
	
	private void timeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("View IP access log for the last number of hours:")
		       .setItems(R.array.time_array, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   // The item index maps to hours in the order of time_array, so index 2, for
		        	   // example, gives "12". An index above 4 leaves time unchanged.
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
		        	   // Any choice triggers a reload, even one that leaves time the same.
		        	   new loadIPs().execute();
		           }
		    });
		builder.create().show();
	}
	
	private void actionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Available actions")
		       .setItems(R.array.action_array, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   // The item indexes 0, 1 and 2 select lookup page, map and threat score, in
		        	   // the order of action_array.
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
	    // Opens a browser on an IP lookup page, with the clicked address appended as the ip query
	    // parameter.
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.ip-tracker.org/locator/ip-lookup.php?ip=" + clickedIPAddress));
	    startActivity(browserIntent); 
	}
	
	private void openMaps() {
		String strUri = "http://maps.google.com/maps?q=loc:" + clickedLatitude + "," + clickedLongitude + " (" + clickedIPAddress + ")";
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(strUri));
		// Naming the class sends the intent straight to the Maps activity instead of letting the
		// system choose a handler.
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		startActivity(intent);
	}
	
	//Displays a toast; 0 shows it short, anything else long.
	private void showToast(String text, int duration) {
		if (duration == 0) {
			Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
			toast.show();
		}
		else {
			Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	private class checkThreatScore extends AsyncTask<Void, Void, Void> {
		
		/**
		 * A new task object is created for each check, so this starts as null on every run.
		 */
		String threatScore;
		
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
			
			// Uses ip_lkup for the single address last tapped in the list.
			String https_url = "https://www.cloudflare.com/api_json.html?tkn=" + apiKey + "&email=" + Uri.encode(email) + "&a=ip_lkup&ip=" + clickedIPAddress;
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
	            
	            // The raw response is printed to standard output before it is parsed.
	            System.out.println(result);
	            
	            
	            
	            
	            JSONObject jsonResult;
				try {
					jsonResult = new JSONObject(result);
					JSONObject jsonResponse = jsonResult.getJSONObject("response");
					// The response object is keyed by the IP address itself. If this step is never
					// reached, threatScore stays null and the toast reports an error.
					threatScore = jsonResponse.getString(clickedIPAddress);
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
	    	
	    	// A null score covers network errors, a missing "response" object and a missing key
	    	// for the address.
	    	if (threatScore == null) {
	    		showToast("There was an error checking the threat score", 1);
	    	} else {
	    		showToast("CloudFlare reported a threat score of: " + threatScore, 1);
	    	}
	    }
	}
	
	private class listAdapter extends ArrayAdapter<IPAddress> {
		
		public listAdapter() {
			// The adapter wraps whatever list ipList points to when it is built, which is why
			// loadIPs builds a new adapter after replacing ipList.
			super(IPLogsActivity.this, R.layout.ip_item, ipList);
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			// Reuses a recycled row view when the list provides one, and inflates a new row only
			// otherwise.
			if (itemView == null) {
				itemView = getLayoutInflater().inflate(R.layout.ip_item, parent, false);
			}
			
			//Set classification
			String classification = ipList.get(position).getClassification();
			// Only the three known classifications are capitalised, so "threat" becomes "Threat".
			// Any other value is shown unchanged.
			if (classification.equals("regular")) {
				classification = "Regular";
			}
			if (classification.equals("threat")) {
				classification = "Threat";
			}
			if (classification.equals("crawler")) {
				classification = "Crawler";
			}
			((TextView) itemView.findViewById(R.id.item_classificationTextView)).setText(classification);
			
			//Set IP.
			((TextView) itemView.findViewById(R.id.item_ipAddressTextView)).setText(ipList.get(position).getIP());
			
			//Set hits.
			((TextView) itemView.findViewById(R.id.item_hitsTextView)).setText("Hits: " + ipList.get(position).getHits());
			
			//Set coordinates.
			((TextView) itemView.findViewById(R.id.item_coordinatesTextView)).setText("Coordinates: " + ipList.get(position).getLatitude() + ", " + ipList.get(position).getLongitude());
			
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
			
			// geo=1 asks for coordinates with each address, and hours takes the current time
			// value.
			String https_url = "https://www.cloudflare.com/api_json.html?tkn=" + apiKey + "&email=" + Uri.encode(email) + "&a=zone_ips&geo=1&z=" + domain + "&hours=" + time;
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
	            
	            System.out.println(result);
	            
	            
	            
	            
	            JSONObject jsonResult;
				try {
					jsonResult = new JSONObject(result);
					JSONObject jsonResponse = jsonResult.getJSONObject("response");
					JSONArray jsonIPs = jsonResponse.getJSONArray("ips");
					loadedIPs = new ArrayList<IPAddress>();
					// Each entry needs all five keys, because getString throws on a missing one
					// and ends the loop. In that case loadedIPs keeps the entries already read and
					// loaded stays false.
					for (int i = 0; i < jsonIPs.length(); i++) {
						JSONObject object = jsonIPs.getJSONObject(i);
						loadedIPs.add(new IPAddress(object.getString("ip"), object.getString("classification"), object.getString("hits"), object.getString("latitude"), object.getString("longitude")));
					}
					// Reached only after every entry has been added, so a partly parsed list still
					// gets the error toast.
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
	    	// When loadedIPs is null, because of a network error or a missing response or ips key,
	    	// the previously shown list is kept. A partial list from a failed parse still replaces
	    	// it.
	    	if (loadedIPs != null) {
	    		ipList = loadedIPs;
	    	}
	    	if (!loaded) {
	    		showToast("There was an error loading the IP logs", 1);
	    	}
	    	//The list is still unset when the first load failed.
	    	if (ipList == null) {
	    		ipList = new ArrayList<IPAddress>();
	    	}
	    	// A new adapter is built on each load so that it wraps the current ipList.
	    	ArrayAdapter<IPAddress> adapter = new listAdapter();
	    	list = (ListView) findViewById(R.id.ipListView);
	    	list.setAdapter(adapter);
	    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, final View viewClicked, int position, long id) {
	                // The position indexes the same ipList the adapter shows, so the tapped row
	                // and the stored details match.
	                IPAddress clickedIP = ipList.get(position);
	                clickedIPAddress = clickedIP.getIP();
	                clickedLatitude = clickedIP.getLatitude();
	                clickedLongitude = clickedIP.getLongitude();
	                actionDialog();
	            }
	        });
	    	((TextView) findViewById(R.id.ipAccessLogHeaderTextView)).setText("IP ACCESS LOG (LAST " + time + " HOURS)");
	    }
	}
}
