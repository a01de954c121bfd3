/*
 * Runs App.requestUpdate on a background AsyncTask when the screen is created. It then opens
 * MainActivity and finishes itself. Navigation goes ahead even when the update throws; the error
 * is logged and a toast is shown from the UI thread.
 */
package uk.co.alnomex.merlin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import uk.co.alnomex.merlin.Common.Tools;

public class DownloadActivity extends Activity {

    private final static String TAG = "DownloadActivity";
    private final static String HASHES = "###### ";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_download);

        __("onCreate");
        // Started once per screen, not on every resume, so coming back to it does not run the
        // update again or open a second MainActivity.
        download();
    }

    public void download() {
        __("download");
        new UpdateFiles().execute("");
    }

    /**
     * doInBackground does the update and then starts MainActivity and finishes this activity, all
     * from the worker thread.
     */
    public class UpdateFiles extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... urls) {
            try{
                App.requestUpdate();
            }
            catch(Exception e)
            {
                // After logging and toasting the error, execution continues on to MainActivity as
                // it would after a successful update.
                Log.e("DownloadActivity","Error getting assets ",e);
                toast("Error getting assets");
            }
            Intent mainIntent = new Intent(DownloadActivity.this, MainActivity.class);
            DownloadActivity.this.startActivity(mainIntent);
            DownloadActivity.this.finish();
            return null;
        }

        protected void onPostExecute() {
        }
        /**
         * Called from doInBackground, so the toast is posted to the UI thread with runOnUiThread.
         */
        private void toast(final String result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DownloadActivity.this, result, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The settings item is consumed here with no further action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    static void __(String s) {
        if(Tools.DEBUG) {
            Log.d("MyApp", TAG+HASHES+s);
        }
    }
}
