/*
 * Talks to a server over HTTP: it POSTs JSON request bodies and parses the JSON object replies,
 * logs in with the device's Android ID, and downloads files to local paths. The session cookie and
 * the preferences are static, so a cookie captured by send or sendold is shared by every instance
 * and attached to later downloads. Local files live under the app's external files directory, or
 * internal storage when that is unavailable, in "current" and "update" subdirectories that
 * swapDirectory exchanges. A Merlin must be constructed before initialDLdone is called, because
 * the constructor sets the shared preferences.
 */
package uk.co.ralletor.merlinlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Merlin {
	/**
	 * Milliseconds, applied to both connecting and reading in send and sendold but not in
	 * download.
	 */
	static final int TIMEOUT = 10000;
	private static String TAG="Merlin";
	private Context context;
	/**
	 * Reassigned by every constructor call and null until the first Merlin is built.
	 */
	public static SharedPreferences prefs;
	// stores cookie so we can remain logged in.
	public static String cookie = null;
	static boolean DEBUG = false;

	public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
	public HttpParams httpParams;

	public Merlin(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams,
				TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		// A one-mebibyte socket buffer (1024 × 1024 bytes).
		HttpConnectionParams.setSocketBufferSize(httpParams,
				1048576);
	}

	/**
	 * A new client per call, shut down once the reply is read; the body is sent as UTF-8. The last
	 * Set-Cookie header wins, and a reply that is not a JSON object throws JSONException.
	 */
	public JSONObject send(String body, String url) throws IOException,
			JSONException {
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(new StringEntity(body, "UTF-8"));
		debugLog("SENDING this->" + body + " TO " + url);
		HttpResponse response = httpclient.execute(httppost);
		HttpEntity entity = response.getEntity();
		debugLog("got response");
		for (Header header : response.getAllHeaders()) {
			if (header.getName().equalsIgnoreCase("Set-Cookie")) {
				cookie = header.getValue();
			}
		}
		String responseString = EntityUtils.toString(entity, "UTF-8");
		// Shut down only after EntityUtils has read the body, since shutting the manager down
		// earlier would close the stream being read.
		httpclient.getConnectionManager().shutdown();
		debugLog("send() response string is->" + responseString);
		// Only logged; parsing still goes ahead, so a non-JSON reply of this kind ends in
		// JSONException.
		if (responseString.contains("mPDF requires mb_string functions")) {
			debugLog("WARNING! PDFs on server not found.");

		}
		return new JSONObject(responseString);
	}

	@SuppressLint("ShowToast")
	private void toast(String result) {
		Toast.makeText(context, result, Toast.LENGTH_LONG).show();
	}

	/*
	 * @param body: the POST data to be sent @param url: the URL to which it will
	 * be sent
	 * 
	 * @return a JSONObject containing the response from the server @throws
	 * IOException @throws JSONException
	 */
	public JSONObject sendold(String body, String url) throws IOException,
			JSONException {

		BufferedReader input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		StringBuilder response = new StringBuilder(16000);
		try {

			URL u = new URL(url);
			connection = (HttpURLConnection) u.openConnection();
			connection.setRequestMethod("POST");

			// The length is that of the UTF-8 bytes the writer below sends.
			connection.setFixedLengthStreamingMode(body.getBytes("UTF-8").length);
			connection.setDoOutput(true);
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDefaultUseCaches(false);
			connection.setUseCaches(false);

			output = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					output, "UTF-8"));
			debugLog("about to write");
			writer.write(body);
			writer.flush();
			writer.close();
			debugLog("written");
			output.flush();
			debugLog("connected ");
			// Unlike send, this sets cookie to null when the reply carries no Set-Cookie header.
			cookie = connection.getHeaderField("Set-Cookie");
			debugLog("COOKIE " + cookie);
			// handle the response
			InputStream is = connection.getInputStream();
			debugLog("got inputstream ");
			input = new BufferedReader(new InputStreamReader(is));
			debugLog("about to read ");
			String inputLine;
			// readLine drops the line breaks, so the lines are joined without them; JSON allows
			// this between tokens.
			while ((inputLine = input.readLine()) != null) {

				Log.v(TAG, "read: " + inputLine);
				response.append(inputLine);

			}
			connection.disconnect();
			debugLog("done");
		} finally {
			// Each close has its own try, so a failure closing one stream does not skip the other.
			if (output != null) {
				try {
					output.close();
				} catch (IOException ignore) {
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException ignore) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}

		}

		return new JSONObject(response.toString());
	}

	/**
	 * Deletes currentDir, ignoring errors, then moves updateDir into its place, so updateDir no
	 * longer exists once this succeeds. moveDirectory throws if currentDir still exists after the
	 * delete or if updateDir is missing, and currentDir is absent between the two steps.
	 */
	public void swapDirectory(String currentDir, String updateDir)
			throws IOException {
		debugLog("swapping directory "+updateDir+" on to "+currentDir);
		FileUtils.deleteQuietly(new File(currentDir));
		FileUtils.moveDirectory(new File(updateDir), new File(currentDir));
		debugLog("swapped");

	}

	/**
	 * Sends a LOGIN request that names the device by its Android ID and returns login.token from
	 * the reply. Any status other than 200 in the JSON body becomes a LoginError with the server's
	 * message. A reply lacking message, status or login.token throws JSONException.
	 */
	public String doMerlinLogin(String username, String merlinPassword,
			String url) throws IOException, JSONException, LoginError {
		String serial = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Keys are written unquoted. Each value goes through JSONObject.quote, so quotes or
		// backslashes in a username or password are escaped and cannot end the string early.
		String s = "{req:\"LOGIN\", login: {user:" + JSONObject.quote(username) + ",password:"
				+ JSONObject.quote(merlinPassword) + ", serial:" + JSONObject.quote(serial) + "}}";
		JSONObject jsonObj = send(s, url);
		String m = jsonObj.getString("message");
		int status = jsonObj.getInt("status");
		if (status != 200) {
			throw new LoginError(m,status);
		}
		return jsonObj.getJSONObject("login").getString("token");
	}

	public String getUpdateDir() {
		return getDir() + "/update";
	}

	/**
	 * getExternalFilesDir returns null when shared storage is unavailable, so internal storage is
	 * the fallback. Because of this, two calls can return different roots.
	 */
	private File getDir() {
		File dir = context.getExternalFilesDir(null);
		if (dir==null) {
			dir = context.getFilesDir();
		}
		return dir;
	}

	public String getCurrentDir() {
		return getDir() + "/current";
	}

	public boolean initialDLdone() {
		// False until the key has been stored.
		return prefs.getBoolean("initial_dl_done", false);
	}

	/**
	 * Fetches u into filename, sending the session cookie when one is held. The old file is
	 * deleted first, so after a failure no file or only a partial file is left.
	 */
	public void download(String filename, String u) throws IOException {
		Log.v(TAG, "Downloading " + u);

		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		File file = new File(filename);
		file.delete();
		// filename must include a directory part, because getParentFile returns null otherwise.
		file.getParentFile().mkdirs();

		try {

			URL url = new URL(u);
			connection = (HttpURLConnection) url.openConnection();
			if (cookie != null)
				connection.addRequestProperty("Cookie", cookie);

			connection.connect();

			// expect HTTP 200 OK, so we don't mistakenly save error report
			// instead of the file
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("Server returned HTTP "
						+ connection.getResponseCode() + " "
						+ connection.getResponseMessage());

			// download the file
			input = connection.getInputStream();
			output = new FileOutputStream(filename);

			// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
			byte data[] = new byte[4096];

			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}

		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * A message longer than 3000 characters is replaced by a short marker, logged through a
	 * recursive call that ends because the marker is short. Anything is printed only when DEBUG is
	 * set.
	 */
	private void debugLog(String message) {
		if (message.length() > 3000) {
			debugLog("BIG STRING COMING UP");
		} else {
			if (DEBUG) {
				Log.d("App", "Merlin#######" + message);
			}
		}
	}

	/**
	 * Logs str in 3000-character pieces by recursing on the remainder. For example, 7000
	 * characters print as 3000, 3000 and 1000, then the marker for the empty rest. No piece
	 * exceeds 3000, so debugLog prints each piece instead of its big-string marker.
	 */
	public void logLargeString(String str) {
		int lengthToPrint = 3000;
		if (str.length() < lengthToPrint) {
			lengthToPrint = str.length();
		}
		if (lengthToPrint <= 0) {
			debugLog("NOTHING LEFT TO PRINT");
		} else {
			debugLog(str.substring(0, lengthToPrint));
			logLargeString(str.substring(lengthToPrint));
		}
	}

}
