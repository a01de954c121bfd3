/*
 * Runs a background asset refresh once UpdateServiceBroadcastReceiver hands over work.
 * doWakefulWork calls refresh, which shows the updating notification, then calls
 * App.app.doGetAssets.
 */
package uk.co.alnomex.merlin;

import android.content.Intent;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import uk.co.alnomex.merlin.Common.Tools;

public class UpdateService extends WakefulIntentService{

    private final static String TAG = "UpdateService";

    public UpdateService() {
        super("UpdateService");
    }

    void refresh() {
        __("UpdateService REFRESH");

        try{
            UpdateServiceBroadcastReceiver.showNote(this);

            App.app.doGetAssets();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally, so the notification goes away even when the fetch throws.
            UpdateServiceBroadcastReceiver.removeNote(this);
        }

    }

    @Override
    protected void doWakefulWork(Intent intent) {
        __("doWakefulWork");
        refresh();
    }

    private void __(String tolog) {
        if (Tools.DEBUG) {
            Log.d("App", "UpdateService#######" + tolog);
        }
    }
}
