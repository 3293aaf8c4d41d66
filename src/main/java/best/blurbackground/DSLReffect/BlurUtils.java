/*
 * Two static helpers: a connectivity check through the system ConnectivityManager, and a full-size
 * blur that delegates to CropBlur.
 */
package best.blurbackground.DSLReffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import best.blurbackground.DSLReffect.CropBlur.CropBlur;

public class BlurUtils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Blurs at full size, so the result matches the source; null for a radius below 1. */
    public static Bitmap stackBlur(Bitmap bitmap, int radius) {
        return CropBlur.stackBlur(bitmap, 1.0f, radius);
    }
}
