/*
 * Resolves image Uris to file paths. getPath first decodes document Uris by their provider
 * authority, then falls back to the content and file schemes; the API 11 to 18 method knows only
 * the two schemes. Every content lookup ends in getDataColumn, which queries the data column,
 * reads the first row and always closes its cursor.
 */
package com.veldavex.sdk.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked image's Uri into a file-system path. Each method returns null when the Uri
 * names no file it can find.
 */
public class RealPathUtil {

    /**
     * For API 19 and up: document Uris from the external-storage, downloads and media providers,
     * plain content Uris and file Uris.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;

        // Document Uris are handled entirely inside this branch: an authority or id it does not
        // recognise returns null here and never reaches the scheme checks below.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // "primary:DCIM/a.jpg" is DCIM/a.jpg on the primary shared storage
                String[] split = docId.split(":", 2);
                // The limit of 2 keeps any further colons in the path; ids of volumes other than
                // primary fall through to null.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // newer providers give "raw:/storage/..." ids that already hold the path
                if (docId.startsWith("raw:")) {
                    return docId.substring("raw:".length());
                }
                try {
                    // Other download ids are row numbers; a non-numeric id makes parseLong throw,
                    // which is turned into null.
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // "image:42" is row 42 of the images table
                String[] split = docId.split(":", 2);
                // Only images are resolved; an id such as "video:7" gives null.
                if ("image".equals(split[0]) && split.length > 1) {
                    return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
                }
            }
            return null;
        }

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * For API 11 to 18, where a picked image is a plain content Uri of the media store.
     */
    public static String getRealPathFromURI_API11to18(Context context, Uri contentUri) {
        if (contentUri == null) return null;
        if ("file".equalsIgnoreCase(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        return getDataColumn(context, contentUri, null, null);
    }

    /**
     * The file path column of the first row the query finds, or null.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            // Any exception from the query or the cursor is caught below and logged, so the caller
            // only ever sees null.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex gives -1 when the provider's cursor lacks the column, which would
                // make getString fail.
                if (columnIndex >= 0) {
                    return cursor.getString(columnIndex);
                }
            }
        } catch (Exception e) {
            OTLog.e(e);
        } finally {
            // Closed in finally, so the cursor is released on the return path and after an
            // exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
