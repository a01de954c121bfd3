// Stand-in for the camera barcode scanner (a device plus a native decoder that cannot load on the
// JVM): a plain view; while its camera is started, a scan of some text reaches the result handler.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result result);
    }

    private ResultHandler handler;
    private boolean cameraStarted;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler handler) {
        this.handler = handler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /** What the camera and decoder do on a device: a code showing the given text was read. */
    public void scan(String text) {
        // Unlike the library, the handler stays set after a result.
        if (cameraStarted && handler != null) {
            Result result = new Result();
            result.setContents(text);
            handler.handleResult(result);
        }
    }
}
