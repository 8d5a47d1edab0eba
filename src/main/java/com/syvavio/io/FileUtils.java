/*
 * Rotates a file into numbered copies named name.N.ext, keeping at most maxNumOfFile of them, or
 * creates the file's parent directories when the file does not exist yet. The rotation shifts each
 * numbered copy up by one slot, then moves the base file into slot 1.
 */
package com.syvavio.io;

import java.io.File;
import java.util.Locale;

public class FileUtils {

    public static final int NOT_FOUND = -1;

    public static final char EXTENSION_SEPARATOR = '.';

    /**
     * Example: rotateFile("app.log", 3) deletes app.3.log, renames app.2.log to app.3.log and
     * app.1.log to app.2.log, then renames app.log to app.1.log; the results of delete and
     * renameTo are ignored.
     */
    public static void rotateFile(String filePath, int maxNumOfFile) {
        File oldFile = new File(filePath);
        if (oldFile.exists()) {
            int indexEx = indexOfExtension(filePath);
            String nameNoEx, ex;
            if (indexEx == NOT_FOUND) {
                nameNoEx = filePath;
                ex = "";
            } else {
                nameNoEx = filePath.substring(0, indexEx);
                ex = filePath.substring(indexEx + 1);
            }

            // With no extension, ex is empty and the generated names end in a dot, e.g. "app.3.".
            String newFilePath = String.format(Locale.getDefault(), "%s.%d.%s", nameNoEx, maxNumOfFile, ex);
            File newFile = new File(newFilePath);
            if (newFile.exists()) {
                newFile.delete();
            }

            for (int i = maxNumOfFile - 1; i >= 1; i--) {
                String oldFilePath = String.format(Locale.getDefault(), "%s.%d.%s", nameNoEx, i, ex);
                oldFile = new File(oldFilePath);
                if (oldFile.exists()) {
                    oldFile.renameTo(newFile);
                }
                // Each slot's source becomes the next step's target, so after the loop newFile is
                // slot 1; when the loop runs no steps, newFile stays at slot maxNumOfFile.
                newFile = oldFile;
            }

            File baseFile = new File(filePath);
            baseFile.renameTo(newFile);
        } else {
            // A missing base file is not rotated; only its directories are prepared so the caller
            // can create it.
            File parentDir = oldFile.getParentFile();
            if (parentDir != null) {
                parentDir.mkdirs();
            }
        }
    }

    public static int indexOfExtension(String filename) {
        if (filename == null) {
            return NOT_FOUND;
        }
        // The search runs over the whole string and returns -1 when it contains no dot.
        return filename.lastIndexOf(EXTENSION_SEPARATOR);
    }
}
