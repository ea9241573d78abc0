/*
 * Checks for a newer version off the main thread. doInBackground sends GET BASE_URL +
 * "mode=version" with 10-second connect and read timeouts and reads the "version" integer from the
 * body. onPostExecute then compares it on the main thread with the installed versionCode. Only a
 * strictly greater number shows the dialog, whose positive button opens the market page for this
 * package.
 */
package no.quamera.bysykkel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Asks the rack service for the newest version of the app, and offers the market page when it is
 * newer than the installed one. Any failure shows nothing.
 */
public class UpdateletHelper extends AsyncTask<Void, Void, Integer> {

	private Activity activity;

	public UpdateletHelper(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Returns the newest version, or null on a network or JSON error.
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParams = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		try {
			// The mode goes straight after BASE_URL, so BASE_URL must already end with the query's
			// '?', as RackService.getUrl does.
			HttpResponse response = httpclient.execute(new HttpGet(RackFetcher.BASE_URL + "mode=version"));
			Log.i(BySykkelActivity.LOGTAG, response.getStatusLine().toString());
			String result = RackFetcher.convertStreamToString(response.getEntity().getContent());
			// A body without an integer "version", or one that is not JSON, throws here and ends
			// as the null result below.
			return new JSONObject(result).getInt("version");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on the success path and on the error path, so the connection is released either
			// way.
			httpclient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(Integer version) {
		try {
			int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
			// Both a failed fetch (null) and an equal version stop here, e.g. service 5 against
			// installed 5.
			if (version == null || version <= installed)
				return;
		} catch (NameNotFoundException e) {
			return;
		}
		Log.i(BySykkelActivity.LOGTAG, "Version " + version + " is out");
		new AlertDialog.Builder(activity)
				.setTitle(R.string.upgrade)
				.setMessage(R.string.upgrade_text)
				.setPositiveButton(R.string.upgrade_pos, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + activity.getPackageName())));
					}
				})
				.setNegativeButton(R.string.upgrade_neg, null)
				.show();
	}
}
