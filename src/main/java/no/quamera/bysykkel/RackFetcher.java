package no.quamera.bysykkel;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the six-int array from fetchRacks and returns the racks, or null on failure.
 */
public class RackFetcher extends AsyncTask<int[], Void, List<Rack>> {
	
	static String BASE_URL = System.getProperty("bysykkel.url", "http://racks.example/bysykkel?");
		
	private RackFetchedHandler handler;


	public RackFetcher(RackFetchedHandler handler) {
		super();
		this.handler = handler;
	}
	
	/**
	 * Every line, including the last, gets "\n" appended. A read error returns the text read so
	 * far. The stream is always closed.
	 */
	public static String convertStreamToString(InputStream is) {
	    /*
	     * To convert the InputStream to String we use the
	     * BufferedReader.readLine() method. We iterate until the
	     * BufferedReader return null which means there's no more
	     * data to read. Each line will appended to a StringBuilder
	     * and returned as String.
	     */
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	 
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}	

	
	/**
	 * Returns null when there is no entity or on a network or JSON error. Returns an empty list
	 * when the array is empty or every rack is invalid. Connect and read time out after 10 s each.
	 */
	public List<Rack> connectAndParseJson(String url) {
		List<Rack> resultsList = new ArrayList<Rack>();
		
		// Create a new HttpClient with timeouts
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);

		// Prepare a request object
		HttpGet httpget = new HttpGet(url); 
		
		// Execute the request
		HttpResponse response;
		InputStream instream = null;
		try {
			// Any status code is parsed. A body that is not JSON fails as JSONException and gives
			// null.
			response = httpclient.execute(httpget);
			// Examine the response status
			Log.i(BySykkelActivity.LOGTAG,response.getStatusLine().toString());
			// Get hold of the response entity
			HttpEntity entity = response.getEntity();
			// A response without an entity gives no result
			if (entity != null) {
				// A Simple JSON Response Read
				instream = entity.getContent();
				String result = convertStreamToString(instream);
				// A Simple JSONObject Creation
				Log.i(BySykkelActivity.LOGTAG,result);
				JSONObject json=new JSONObject(result);
				Log.i(BySykkelActivity.LOGTAG,"<jsonobject>\n" + json.toString()+"\n</jsonobject>");

				// A missing "racks" key, or any rack missing a field, fails the whole result. The
				// key "longtitude" is spelled as the service sends it.
				JSONArray jsonRacks = json.getJSONArray("racks");
				for (int i = 0; i < jsonRacks.length(); i++) {
					Rack r = new Rack();
					JSONObject element = jsonRacks.getJSONObject(i); 
					r.bikes = element.getInt("readyBikes");
					r.locks = element.getInt("emptyLocks");
					r.description = element.getString("description");
					r.latitude = element.getDouble("latitude");
					r.longtitude = element.getDouble("longtitude");
					r.distance = element.getDouble("distance");
					r.id = element.getLong("id");
					// Invalid racks are dropped silently.
					if (r.isValid())
						resultsList.add(r);
				}

			} else {
				return null;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closing the input stream will trigger connection release
			if (instream != null) {
				try { instream.close(); } catch (IOException e) { e.printStackTrace(); } 
			}
			// Each fetch has its own client, so its connections are closed here.
			httpclient.getConnectionManager().shutdown();

		}
		return resultsList;
	}
	

	/**
	 * Runs on the UI thread and passes null through unchanged.
	 */
	@Override
	protected void onPostExecute(List<Rack> result) {
		handler.racksFetched(result);
	}
	
	@Override
	protected List<Rack> doInBackground(int[]... params) {
		// Index order: center lat, center long, lat span, long span, position lat, position long.
		int[] values = params[0];
		String url = BASE_URL + "mode=spanning" + "&centerLat=" + values[0] + 
				"&centerLong=" + values[1] + "&spanY=" +  values[2] + "&spanX=" + values[3] + 
				"&posLat=" + values[4] + "&posLong=" + values[5];
		Log.d(BySykkelActivity.LOGTAG, "Fetching url: " + url);
		return connectAndParseJson(url);
	}
}
