package com.cc.ccdtdiagapp.utilities.filehandler;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Access to the engineering files in the folder tree the user picked. The tree Uri is saved under
 * "enggParentRoot"; it is a document tree Uri on a device, and a file:// folder Uri also works.
 */
public class StorageUtil {

    /** The display names of the files directly in the tree. */
    public static List<String> listFiles(Context context, Uri treeUri) {
        List<String> names = new ArrayList<>();
        // Only direct children that are regular files are listed. Subfolders are skipped, not
        // descended into.
        if ("file".equals(treeUri.getScheme())) {
            File[] files = new File(treeUri.getPath()).listFiles();
            // listFiles returns null when the path is not a readable folder, which gives an empty
            // list.
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        names.add(file.getName());
                    }
                }
            }
            return names;
        }
        // Builds the Uri for the children of the tree's root document. Querying it gives one row
        // per direct child.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        String[] projection = {DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE};
        try (Cursor cursor = context.getContentResolver().query(childrenUri, projection, null, null, null)) {
            // A null cursor, which query may return, leaves the list empty.
            while (cursor != null && cursor.moveToNext()) {
                // Column indexes follow the projection order: 0 is the display name and 1 the MIME
                // type. Rows with the directory MIME type are folders and are left out.
                if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(1))) {
                    names.add(cursor.getString(0));
                }
            }
        }
        return names;
    }

    /**
     * Finds fileName in the saved tree, unzips its first file entry into filesDir/bin/download/
     * and returns that entry's name; null when not found or on failure.
     */
    public static String unzipFromUriAndRetFileName(String fileName) {
        Context context = CCDTDiagApp.getAppContext();
        try {
            String treeUriString = PrefManager.getStringDefault("enggParentRoot", context);
            // No folder has been picked yet, so there is nothing to open.
            if (treeUriString == null) {
                return null;
            }
            try (InputStream in = openFromTree(context, Uri.parse(treeUriString), fileName)) {
                // The named file is not in the folder.
                if (in == null) {
                    return null;
                }
                try (ZipInputStream zip = new ZipInputStream(in)) {
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        // Folders are skipped, and the loop ends at the first file entry.
                        if (entry.isDirectory()) {
                            continue;
                        }
                        File target = new File(context.getFilesDir(), "/bin/download/" + entry.getName());
                        target.getParentFile().mkdirs();
                        try (OutputStream out = new FileOutputStream(target)) {
                            FileWrite.copy(zip, out);
                        }
                        // Returning here stops after one file, so later entries are never read.
                        // The enclosing try blocks close the zip stream and the source stream on
                        // the way out.
                        return entry.getName();
                    }
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - unzipFromUriAndRetFileName - StorageUtil", context);
        }
        // Reached when the archive holds no file entry, or after a logged exception.
        return null;
    }

    /** Opens the file named fileName directly in the tree, null when it is not there. */
    private static InputStream openFromTree(Context context, Uri treeUri, String fileName) throws Exception {
        if ("file".equals(treeUri.getScheme())) {
            File file = new File(treeUri.getPath(), fileName);
            // The name is resolved inside the folder. A missing name, or a folder with that name,
            // gives null.
            return file.isFile() ? new FileInputStream(file) : null;
        }
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        String[] projection = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME};
        try (Cursor cursor = context.getContentResolver().query(childrenUri, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Display names are compared exactly, case included. The first matching child
                // wins, and the cursor closes when its stream is returned.
                if (fileName.equals(cursor.getString(1))) {
                    // The document Uri is built under the same tree, so the tree's access grant
                    // covers the read.
                    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0));
                    return context.getContentResolver().openInputStream(documentUri);
                }
            }
        }
        return null;
    }
}
