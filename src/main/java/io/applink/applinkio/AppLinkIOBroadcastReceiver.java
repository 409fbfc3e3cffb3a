/*
 * Turns an incoming broadcast into a status-bar notification built from the intent's string
 * extras, with the "alio_body" extra deciding whether anything is posted at all. When an
 * "alio_attachment_url" extra is present, Picasso loads the image into an offscreen ImageView and
 * the notification uses a big-picture style; otherwise a text-only notification is posted. Tapping
 * either kind opens AppLinkIOPushTrackingActivity, which receives the message ID, action, link and
 * user ID extras. downloadBitmap is a separate helper that starts a Picasso load into a Target
 * held in the shared targets list.
 */
package io.applink.applinkio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

public class AppLinkIOBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = AppLinkIOBroadcastReceiver.class.getSimpleName();
    /**
     * Shared by every downloadBitmap call; each callback empties the whole list, not just its own
     * entry.
     */
    private List<Target> targets = new ArrayList<>();
    /**
     * Starts an asynchronous load of url and returns at once; the loaded bitmap is neither stored
     * nor returned, so the callbacks only release the held target.
     */
    public void downloadBitmap(Context context, String url) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                targets.clear();
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                targets.clear();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // keep a strong reference so the target is not garbage collected while loading
        targets.add(target);

        Picasso.with(context)
                .load(url)
                .into(target);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // The body extra gates everything below: with a null or empty body nothing is cancelled,
        // created or posted.
        String message = intent.getStringExtra("alio_body");
        String title = intent.getStringExtra("alio_title");
        if(!TextUtils.isEmpty(message)) {
            NotificationManager firstnotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes every notification this app is currently showing, so together with the fixed
            // id 0 used below only the newest message stays visible.
            firstnotificationManager.cancelAll();
            // Every path below posts to this channel id, so it has to exist first; calling this
            // again with an existing id does not reset the user's settings for that channel.
            firstnotificationManager.createNotificationChannel(new NotificationChannel("alio_channel_01",
                    "AppLinkIO", NotificationManager.IMPORTANCE_DEFAULT));

            // Read up front into finals so the anonymous Callback and Runnable below can capture
            // them.
            final String alio_messageID = intent.getStringExtra("alio_messageID");
            final String alio_messageAction = intent.getStringExtra("alio_messageAction");
            final String alio_messageLink = intent.getStringExtra("alio_messageLink");
            final String alio_userID = intent.getStringExtra("alio_userID");

            if(!TextUtils.isEmpty(intent.getStringExtra("alio_attachment_url"))) {

                // Never attached to a layout; it serves only as a load target, and its drawable is
                // read back once loading succeeds.
                final ImageView attachmentView = new ImageView(context);
                Picasso.with(context).load(intent.getStringExtra("alio_attachment_url"))
                        .into(attachmentView, new Callback.EmptyCallback() {
                            @Override
                            public void onSuccess() {
                                // A Handler created this way posts to the current thread's looper,
                                // so the notification is built there 100 ms after the load
                                // succeeds.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Takes the decoded bitmap from the view's drawable for
                                        // use as the big picture.
                                        Bitmap innerBitmap = ((BitmapDrawable)attachmentView.getDrawable()).getBitmap();
                                        Intent mainIntent = new Intent(context, AppLinkIOPushTrackingActivity.class);
                                        Bundle mainExtras = new Bundle();
                                        mainExtras.putString("alio_messageID", alio_messageID);
                                        mainExtras.putString("alio_messageAction", alio_messageAction);
                                        mainExtras.putString("alio_messageLink", alio_messageLink);
                                        mainExtras.putString("alio_userID", alio_userID);
                                        mainIntent.putExtras(mainExtras);
                                        // Request code 1 with FLAG_UPDATE_CURRENT: an existing
                                        // matching PendingIntent keeps its identity but gets these
                                        // new extras, so a tap always carries the latest message's
                                        // values.
                                        PendingIntent launchIntent = PendingIntent.getActivity(context, 1,
                                                mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "alio_channel_01")
                                                .setSmallIcon(R.drawable.ic_launcher)
                                                .setContentTitle(title)
                                                .setContentText(message)
                                                .setAutoCancel(true)
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                                .setContentIntent(launchIntent)
                                                .setStyle(new NotificationCompat
                                                        .BigPictureStyle()
                                                        .bigPicture(innerBitmap)
                                                        .setSummaryText(message));

                                        NotificationManager notificationManager  = (NotificationManager) context
                                                .getSystemService(Context.NOTIFICATION_SERVICE);
                                        // Fixed id 0 means each post replaces the previous
                                        // notification instead of adding another.
                                        notificationManager.notify(0, builder.build());
                                    }
                                }, 100);//delay the execution by 100 milliseconds
                            }
                            @Override
                            public void onError() {
                                // Without the URL extra, the repeated call takes the text-only
                                // branch, so a failed image still yields a plain notification.
                                intent.removeExtra("alio_attachment_url");
                                onReceive(context, intent);
                            }
                        });
            }
            else {

                // Same tap target and extras as the picture branch; only the big-picture style is
                // left out.
                Intent mainIntent = new Intent(context, AppLinkIOPushTrackingActivity.class);
                Bundle mainExtras = new Bundle();
                mainExtras.putString("alio_messageID", alio_messageID);
                mainExtras.putString("alio_messageAction", alio_messageAction);
                mainExtras.putString("alio_messageLink", alio_messageLink);
                mainExtras.putString("alio_userID", alio_userID);
                mainIntent.putExtras(mainExtras);
                PendingIntent launchIntent = PendingIntent.getActivity(context, 1,
                        mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "alio_channel_01")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(launchIntent)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setAutoCancel(true);

                NotificationManager notificationManager  = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(0, builder.build());

            }

        }
    }
}
