/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification whose text is
 * the message's data map printed as a string. onMessageReceived hands the text to
 * showNotification. That method lazily creates a NotificationManager and a single builder, keeps
 * both for later messages, makes sure the channel exists on Oreo and later, and posts the
 * notification. Tapping the notification opens SplashScreen.
 */
package best.blurbackground.DSLReffect;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFireBaseMessagingService extends FirebaseMessagingService {
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Every notification is posted with this same id, so a new message replaces the one already
     * shown instead of adding another.
     */
    int notificationId = 1;
    /**
     * Serves as the channel id and as the channel's visible name and description; the builder is
     * created with it as its channel id, so both must stay the same string.
     */
    String channelName = "Blur Background-DSRL Effect";

    private void showNotification(Context context, String msg) {
        Intent in;
        PendingIntent pendingIntent;
        Uri soundUri;
        try {
            // The manager and builder are kept in fields, so later messages reuse them; each call
            // overwrites every builder setting it uses.
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder(context, channelName);
            }
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(bitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelName,
                        channelName, NotificationManager.IMPORTANCE_MAX);
                notificationChannel.setDescription(channelName);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                // Durations are in milliseconds, alternating off and on: start at once, vibrate
                // 1000, pause 500, vibrate 1000.
                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                notificationChannel.enableVibration(true);
                // Runs on every notification; creating a channel whose id already exists does not
                // add a second channel.
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            else
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);

            notificationBuilder.setContentTitle(getString(R.string.app_name));
            notificationBuilder.setStyle(style);
            notificationBuilder.setContentText(msg);
            notificationBuilder.setAutoCancel(true);
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(soundUri);
            in = new Intent(getApplicationContext(), SplashScreen.class);
            // CLEAR_TOP with SINGLE_TOP lets a SplashScreen already at the top of the task receive
            // the intent instead of a new copy being stacked.
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request code is the same every time and FLAG_UPDATE_CURRENT is set, so the
            // existing pending intent is updated in place. From Android 12 on, a pending intent
            // must say whether it is mutable.
            pendingIntent = PendingIntent.getActivity(context, notificationId, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationManager.notify(notificationId, notificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // The whole data payload is shown as text in map form, such as {key=value}; any
            // failure is caught, so one bad message does not stop the service.
            showNotification(this, remoteMessage.getData().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
