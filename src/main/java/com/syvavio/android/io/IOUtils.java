package com.syvavio.android.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOUtils {

    private static final Logger logger = LoggerFactory.getLogger(IOUtils.class);

    /**
     * Copies an asset into internal storage.
     *
     * @return the written file's path, or null when the asset cannot be copied.
     */
    public static String writeAssetsToInternalStorage(Context context, String assetName, String outFileName) {
        File outFile = new File(context.getFilesDir(), outFileName);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return outFile.getPath();
        } catch (IOException e) {
            logger.warn("Cannot write asset {} to {}: {}", assetName, outFile, e.toString());
            return null;
        } finally {
            close(in);
            close(out);
        }
    }

    public static String getInternalStorageFilePath(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).getPath();
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
