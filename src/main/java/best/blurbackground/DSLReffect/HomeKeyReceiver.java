/*
 * A broadcast receiver that its owner registers and unregisters on a stored context. It forwards
 * two reasons carried by the close-system-dialogs broadcast to an optional callback. Any other
 * reason, a broadcast with no reason, or a broadcast that arrives before setCallback is dropped.
 */
package best.blurbackground.DSLReffect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Listens for the system's close-system-dialogs broadcast and tells, by its reason, whether the
 * home key or the recent-apps key was pressed.
 */
public class HomeKeyReceiver extends BroadcastReceiver {
    private final Context context;
    private HomeKeyCallback callback;

    public interface HomeKeyCallback {
        void onHomePressed();

        void onRecentAppsPressed();
    }

    public HomeKeyReceiver(Context context) {
        this.context = context;
    }

    public void setCallback(HomeKeyCallback callback) {
        this.callback = callback;
    }

    public void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // The flagged overload exists only from Android 13 on; the receiver is exported so that a
        // broadcast sent by the system can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister() {
        // Must follow register on the same context, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String reason = intent.getStringExtra("reason");
        if (callback == null || reason == null) {
            return;
        }
        if (reason.equals("homekey")) {
            callback.onHomePressed();
        } else if (reason.equals("recentapps")) {
            callback.onRecentAppsPressed();
        }
    }
}
