// Stands in for the phone's launcher: starts the app from its manifest under Robolectric (the
// MainApplication, then the MAIN/LAUNCHER activity), follows the activities it starts, prints the
// resumed activity and the texts on screen, and writes target/screens/start.png. The ids named in
// the system property "clicks" (comma separated) are clicked in turn, as a user would.
package com.syvavio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the first LAUNCHER match is started. A phone's launcher shows every such activity
        // as its own icon, so an app with several entry points is always started from the first
        // one here.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        Intent next = launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Deque<String> clicks = new ArrayDeque<>();
        for (String id : System.getProperty("clicks", "").split(",")) {
            if (!id.isEmpty()) clicks.add(id);
        }
        Activity shown = null;
        while (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            report(shown);
            next = shadowOf(shown).getNextStartedActivity();
            while (next == null && !clicks.isEmpty()) {
                String id = clicks.poll();
                View view = shown.findViewById(shown.getResources()
                        .getIdentifier(id, "id", shown.getPackageName()));
                System.out.println("click " + id + (view == null ? ": not on screen" : ""));
                if (view != null) {
                    view.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    next = shadowOf(shown).getNextStartedActivity();
                }
            }
        }
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
                Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    private static void report(Activity activity) {
        System.out.println("resumed: " + activity.getClass().getName());
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("on screen:" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
