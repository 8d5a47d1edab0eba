// Stands in for android.support.v4.app.TaskStackBuilder: hands the work to the platform
// TaskStackBuilder (its PendingIntent is made immutable unless asked otherwise, as API 31+ needs).
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class TaskStackBuilder {
    private final android.app.TaskStackBuilder b;

    private TaskStackBuilder(android.app.TaskStackBuilder b) {
        this.b = b;
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(android.app.TaskStackBuilder.create(context));
    }

    public TaskStackBuilder addParentStack(Class<?> sourceActivityClass) {
        b.addParentStack(sourceActivityClass);
        return this;
    }

    public TaskStackBuilder addNextIntent(Intent nextIntent) {
        b.addNextIntent(nextIntent);
        return this;
    }

    public PendingIntent getPendingIntent(int requestCode, int flags) {
        // Adds FLAG_IMMUTABLE, a flag the library never adds by itself.
        if ((flags & PendingIntent.FLAG_MUTABLE) == 0) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return b.getPendingIntent(requestCode, flags);
    }
}
