/*
 * Writes each crash report that ACRA hands over into a text file in the app's log directory,
 * creating the directory and the file when they are absent. Every report replaces the file's
 * previous contents, and I/O errors are dropped without reaching the caller.
 */
package com.syvavio.android.sva2.util;

import com.syvavio.android.sva2.app.StorageCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class CrashReportSender implements ReportSender {

    public static final String filename = "crash.log";

    @Override
    public void send(CrashReportData crashReportData) throws ReportSenderException {

        try {

            File dir = StorageCenter.getDefault().LOG_DIR;
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File log = new File(dir, filename);
            if (!log.exists()) {
                log.createNewFile();
            }
            FileOutputStream outputStream = new FileOutputStream(log);
            outputStream.write(crashReportData.toString().getBytes());
            outputStream.close();
        } catch (IOException e) {

        }
    }
}
