// Stand-in for the support library's NotificationCompat, which no reachable registry serves:
// only the members that this library calls, handing on to the framework's Notification classes.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    /**
     * Extends the framework Notification.Builder, unlike the support library, whose
     * NotificationCompat.Builder is a separate class rather than a subclass.
     */
    public static class Builder extends Notification.Builder {
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }

        @Override
        public Builder setSmallIcon(int icon) {
            return (Builder) super.setSmallIcon(icon);
        }

        @Override
        public Builder setContentTitle(CharSequence title) {
            return (Builder) super.setContentTitle(title);
        }

        @Override
        public Builder setContentText(CharSequence text) {
            return (Builder) super.setContentText(text);
        }

        @Override
        public Builder setAutoCancel(boolean autoCancel) {
            return (Builder) super.setAutoCancel(autoCancel);
        }

        @Override
        public Builder setDefaults(int defaults) {
            return (Builder) super.setDefaults(defaults);
        }

        @Override
        public Builder setContentIntent(PendingIntent intent) {
            return (Builder) super.setContentIntent(intent);
        }

        @Override
        public Builder setStyle(Notification.Style style) {
            return (Builder) super.setStyle(style);
        }
    }

    public static class BigPictureStyle extends Notification.BigPictureStyle {
    }
}
