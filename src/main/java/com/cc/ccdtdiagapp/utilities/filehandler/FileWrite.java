/*
 * Writes timestamped lines to two fixed log files under the app's files folder, and moves asset
 * and zip contents into that folder. Log is the sink for every catch block in these classes, so
 * the other methods report a failure by logging it and returning null instead of throwing. copy
 * and unzip are package-private helpers shared with StorageUtil: copy drains one stream into
 * another in 8 KB chunks, and unzip writes each zip entry under a target folder.
 */
package com.cc.ccdtdiagapp.utilities.filehandler;

import android.content.Context;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Log files and the files under the app's files folder.
 */
public class FileWrite {

    /**
     * Appends "<time> <title> : <message>" to upgrade/UpgradeLog.txt (folder "Upgrade") or
     * subscribe/DiagAppLog.txt, only when logging is enabled. Never throws, since it is called
     * from catch blocks.
     */
    public static void Log(String message, String type, String folder, String title, Context ctx) {
        try {
            // The check comes first, so when logging is off no folder is created and no file is
            // touched.
            if (!PrefManager.isLogEnabled(ctx)) {
                return;
            }
            File dir;
            String fileName;
            // The literal comes first, so a null folder does not throw. Anything other than
            // exactly "Upgrade" (case-sensitive, null included) goes to the subscribe log.
            if ("Upgrade".equals(folder)) {
                dir = new File(ctx.getFilesDir(), "upgrade");
                fileName = "UpgradeLog.txt";
            } else {
                dir = new File(ctx.getFilesDir(), "subscribe");
                fileName = "DiagAppLog.txt";
            }
            // Creates the folder on first use. When it already exists nothing changes.
            dir.mkdirs();
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // The second argument true opens the file for appending, so each call adds one line at
            // the end. try-with-resources closes the writer even when write fails.
            try (FileWriter writer = new FileWriter(new File(dir, fileName), true)) {
                writer.write(time + " " + title + " : " + message + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** "\n at <frame>" for at most the first 5 frames. */
    public static String limitStackTrace(StackTraceElement[] st) {
        StringBuilder sb = new StringBuilder();
        // Stops at the array's end or after five frames, whichever comes first. An 8-frame trace
        // gives 5 lines, each starting with a newline, and an empty trace gives "".
        for (int i = 0; i < st.length && i < 5; i++) {
            sb.append("\n at ").append(st[i]);
        }
        return sb.toString();
    }

    /** The asset's text (UTF-8), null on failure. */
    public static String loadJSONFromAssetCommon(String assetName) {
        try (InputStream in = CCDTDiagApp.getAppContext().getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Callers get null after a logged failure and must handle it.
            Log(e.getMessage() + limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - loadJSONFromAssetCommon - FileWrite", CCDTDiagApp.getAppContext());
        }
        return null;
    }

    /** Deletes both log files and their encrypted "_ccdt.txt" copies. */
    public static void clearALlLogFiles() {
        File filesDir = CCDTDiagApp.getAppContext().getFilesDir();
        // File(parent, child) joins these leading-slash paths under filesDir. delete on a missing
        // file only returns false, so clearing twice does no harm.
        new File(filesDir, "/subscribe/DiagAppLog.txt").delete();
        new File(filesDir, "/subscribe/DiagAppLog_ccdt.txt").delete();
        new File(filesDir, "/upgrade/UpgradeLog.txt").delete();
        new File(filesDir, "/upgrade/UpgradeLog_ccdt.txt").delete();
    }

    /** Deletes filesDir + relativePath. */
    public static void clearFile(String relativePath) {
        // This is plain string concatenation, so relativePath needs a leading separator. "abc"
        // would give ".../filesabc", which sits next to the files folder, not inside it.
        new File(CCDTDiagApp.getAppContext().getFilesDir() + relativePath).delete();
    }

    /** Unzips the asset Downloads.zip into filesDir/bin/download/. */
    public static void unzipDownloadsFromAssets(Context context) {
        try (InputStream in = context.getAssets().open("Downloads.zip")) {
            // The first-file name that unzip returns is discarded here.
            unzip(in, new File(context.getFilesDir(), "/bin/download/"));
        } catch (Exception e) {
            Log(e.getMessage() + limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - unzipDownloadsFromAssets - FileWrite", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Unzips filesDir + zipPath into filesDir + destDir and returns the name of the first file
     * extracted; null on failure or when the archive holds no file.
     */
    public static String unzipAndReturnFileName(String destDir, String zipPath) {
        String filesDir = CCDTDiagApp.getAppContext().getFilesDir().getPath();
        // Both paths are appended to the files folder's path by concatenation, so each needs a
        // leading separator, e.g. "/bin/x.zip".
        try (InputStream in = new FileInputStream(filesDir + zipPath)) {
            return unzip(in, new File(filesDir + destDir));
        } catch (Exception e) {
            Log(e.getMessage() + limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - unzipAndReturnFileName - FileWrite", CCDTDiagApp.getAppContext());
        }
        return null;
    }

    /** Extracts every entry of the zip stream into destDir; returns the first file's name or null. */
    static String unzip(InputStream in, File destDir) throws IOException {
        String firstFile = null;
        // The folder is created before the first entry, so an empty archive still leaves the
        // destination folder.
        destDir.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                // Directory entries only create folders and never count as the first file.
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parents are created for each file because an archive may list files without
                // their directory entries.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // Reading a ZipInputStream returns -1 at the end of the current entry, so copy
                    // extracts just this entry. getNextEntry then moves on to the next one.
                    copy(zip, out);
                }
                // Only the first regular file in archive order is named. Later files are still
                // extracted.
                if (firstFile == null) {
                    firstFile = entry.getName();
                }
            }
        }
        return firstFile;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads until -1 and writes only the count that was read, so a short last read writes no
        // stale bytes. Neither stream is closed here; the callers own them.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
