/*
 * Shows a full-screen ZBar camera scanner and returns the first code it decodes to the activity
 * that started it for a result. The camera runs only while this activity is resumed. handleResult
 * puts the scanned text in the result intent under "task_id", sets RESULT_OK and finishes.
 */
package uk.co.alnomex.merlin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import uk.co.alnomex.merlin.Common.Tools;

/**
 * Scans a task's code and hands the text back to TaskFragment as the extra task_id.
 */
public class QRCodeActivity extends Activity implements ZBarScannerView.ResultHandler {

    private ZBarScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZBarScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set before the camera starts, so a code decoded at once has somewhere to
        // go; it is set again on every resume.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        __("scanned " + result.getContents());
        Intent data = new Intent();
        data.putExtra("task_id", result.getContents());
        setResult(RESULT_OK, data);
        finish();
    }

    private void __(String s) {
        if (Tools.DEBUG) {
            Log.d("App", "QRCodeActivity#######" + s);
        }
    }
}
