// Stands in for android.support.v4.app.NotificationCompat: its Builder hands the work to the
// platform Notification.Builder, on a default channel made on first use (needed since API 26).
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {

    public static class Builder {
        private static final String CHANNEL = "default";
        private final Notification.Builder b;

        /**
         * This constructor calls the API 26 channel methods, so it fails on older releases, where
         * the support Builder(Context) works and sets no channel.
         */
        public Builder(Context context) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Notifications",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            b = new Notification.Builder(context, CHANNEL);
        }

        public Builder setContentTitle(CharSequence title) {
            b.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            b.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            b.setSmallIcon(icon);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            b.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            b.setContentIntent(intent);
            return this;
        }

        public Builder setSound(Uri sound) {
            b.setSound(sound);
            return this;
        }

        public Notification build() {
            return b.build();
        }
    }
}
