/*
 * A dialog built in code with a spinner beside a text view. The text starts as "Loading..." and
 * setMessage replaces it.
 */
package helpers;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal dialog with a spinner and a message, shown while an editor blurs or saves.
 */
public class LoadingDialog extends Dialog {
    private final TextView messageView;

    public LoadingDialog(Activity activity) {
        super(activity);
        // Back presses and outside touches cannot close it; only a dismiss from its owner does.
        setCancelable(false);
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        layout.addView(new ProgressBar(activity));
        messageView = new TextView(activity);
        messageView.setPadding(40, 0, 0, 0);
        messageView.setText("Loading...");
        layout.addView(messageView);
        setContentView(layout);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    /**
     * Also true before the first show, since it only inverts isShowing.
     */
    public boolean isDismissed() {
        return !isShowing();
    }
}
