package uk.co.alnomex.merlin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import org.json.JSONException;

import uk.co.ralletor.merlinlib.LoginError;
import uk.co.alnomex.merlin.Common.Tools;

public class LoginActivity extends Activity {
    private static final String HASHES = "###### ";
    private static final String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void onResume() {
        super.onResume();
        __("onResume");
        // Login runs on every resume, not just on first creation. Leaving and returning restarts
        // it unless this activity has already finished.
        login();
    }


    /**
     * Kick off the AsyncTask that does the real login work in the background.
     */
    public void login() {
        __(".........LOGGING IN........");
        /*****************
         * We don't need any parameters. The settings screen
         * will be opened if there's a problem.
         */
        new Login().execute("");
    }
    /**
     * Does the actual login work in the background, fired off by a call to
     * @see #login()
     */
    public class Login extends AsyncTask<String, Void, Void> {
        /**
         * This does the actual login.
         * @param urls this is not used.
         * @return null
         */
        @Override
        protected Void doInBackground(String... urls) {
            Log.v(TAG, "logging in");

            try{
                // The order matters: config is fetched only after a successful logon, and
                // navigation happens only after both succeed.
                App.app.doLogon();
                toast("logged in");
                App.app.doGetConfig();
                // This is called from the background thread, and it starts the next activity and
                // finishes this one.
                goToDownloadActivity();
            } catch (LoginError e) {
                Log.v("", "error logging in ",e);
                goToSettings();
                toast("error loggin in "+e.m);
            }

            catch( JSONException e){
                // A reply that is not the expected JSON is a failed login like any other.
                Log.v("", "bad reply logging in ",e);
                toast("unknown error loggin in");
                goToSettings();
            }
            catch( Exception e){
                Log.v("", "unknown error logging in ",e);
                toast("unknown error loggin in");
                goToSettings();
            }
            return null;
        }

        /**
         * doInBackground runs off the UI thread, so toasts are posted through runOnUiThread.
         */
        private void toast(final String result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(LoginActivity.this,result,Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * This does not override AsyncTask.onPostExecute(Void) because the signature differs, so
         * it is never called by the task.
         */
        protected void onPostExecute() {
            Log.v(TAG, "logged in ");
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void goToDownloadActivity() {
        startActivity(new Intent(this, DownloadActivity.class));
        finish();
    }

    /**
     * go to the settings activity
     */
    private void goToSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
        // Finishing here takes login off the back stack. Because login runs again on resume,
        // returning here would retry the login.
        finish();
    }

    /*
     * log messages
     */
    static void __(String s) {
        if (Tools.DEBUG) {
            Log.d("MyApp", "LoginActivity" + HASHES + s);
        }
    }


}
