package com.syvavio.android.sva2.notification;

import static com.syvavio.android.sva2.LoggedIn.await;

import com.syvavio.android.sva2.MainApplication;
import com.syvavio.android.sva2.app.StorageCenter;
import com.syvavio.android.sva2.util.CrashReportSender;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CrashReportTest.Phone.class)
public class CrashReportTest {
    /**
     * Android's runtime sets the handler that ends a crashed process before the app starts, and ACRA hands each crash on
     * to it once reported; a plain JVM has none, so ACRA would crash on ending and report that over the first report.
     */
    public static class Phone extends MainApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate, so it is already the default handler when the
            // application's setup runs.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
            super.onCreate();
        }
    }

    @Test
    public void uncaughtExceptionIsReportedToCrashLog() throws Exception {
        File log = new File(StorageCenter.getDefault().LOG_DIR, CrashReportSender.filename);
        // Removes any earlier log, so an old report cannot satisfy the wait.
        log.delete();
        // Thrown on its own thread so it reaches the default uncaught handler instead of failing
        // the test thread.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("camera list went away");
        });
        worker.start();
        worker.join();
        // A read error counts as "not yet" and is tried again.
        await("crash log", () -> {
            try {
                return log.exists() && new String(Files.readAllBytes(log.toPath())).contains("camera list went away");
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }
}
