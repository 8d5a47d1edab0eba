package com.syvavio.android.sva2.notification;

import com.syvavio.android.sva2.app.StorageCenter;
import com.syvavio.android.sva2.util.CrashReportSender;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Test
    public void uncaughtExceptionIsReportedToCrashLog() throws Exception {
        File log = new File(StorageCenter.getDefault().LOG_DIR, CrashReportSender.filename);
        log.delete();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("camera list went away");
        });
        worker.start();
        worker.join();
        Push.waitFor(() -> {
            try {
                return log.exists() && new String(Files.readAllBytes(log.toPath())).contains("camera list went away");
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }
}
