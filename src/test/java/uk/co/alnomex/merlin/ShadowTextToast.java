package uk.co.alnomex.merlin;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's toast gives no view from makeText; a device at targetSdk under 30 gives the text
 * toast's view, which the app colours. This hands that view back as the device does.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        // At targetSdk 30 and up the platform gives text toasts no view either, so only older
        // targets get one here.
        if (context.getApplicationInfo().targetSdkVersion < 30) {
            toast.setView(ToastPresenter.getTextToastView(context, text));
        }
        return toast;
    }
}
