/*
 * Image utilities for picking a picture, staging it in one temp file, resolving a content URI to a
 * file path, and shrinking and square-cropping bitmaps for an image loader. The temp file goes in
 * a folder on external storage when that storage is mounted writable and the folder exists or can
 * be made, and in the app's internal files directory otherwise. Both copy methods write the same
 * file name, so each copy replaces the previous one. getBitmapProcessor chains resizeBitmap then
 * getSquareBitmap.
 */
package com.veldavex.sdk.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageHelper {

	public static final String TAG = ImageHelper.class.getSimpleName();

	private static final String IMAGE_TYPE = "image/*";
	private static final String RETURN_DATA_EXTRA = "return-data";
	private static final String TMP_IMAGE_FILE_NAME = "wog_temp.jpg";
	public static final String APPLICATION_FILES_FOLDER_NAME = ".wog";
	private static ImageHelper mInstance;
	private Uri mTmpImageUri;

	/**
	 * Synchronized so concurrent first calls still create a single instance.
	 */
	synchronized public static ImageHelper getInstance() {
		if (mInstance == null) {
			mInstance = new ImageHelper();
		}
		return mInstance;
	}

	/**
	 * Opens a chooser for existing image content rather than a camera; the pick returns to the
	 * activity's result handler under requestCode.
	 */
	public void onTakePhoto(Activity activity, int requestCode) {
		Intent intent = new Intent();
		intent.setType(IMAGE_TYPE);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
	}

	public File getTmpImageFile(Context context) {
		if (isCanWeWriteToExternalStorage(context)) {
			File folder = getFolder(APPLICATION_FILES_FOLDER_NAME);
			if (folder != null) {
				return new File(folder, TMP_IMAGE_FILE_NAME);
			}
		}
		return new File(context.getFilesDir(), TMP_IMAGE_FILE_NAME);
	}

	/**
	 * Keeps the centered square whose side is the shorter dimension: for 400x300, newSize is 300
	 * and offset (400-300)/2 = 50, so drawing at -50 keeps columns 50 to 349. The offset uses
	 * integer division before widening, so 401x300 also gives 50.
	 */
	public static Bitmap getSquareBitmap(Bitmap srcBmp) {
		int newSize;
		if (srcBmp.getWidth() > srcBmp.getHeight()) {
			newSize = srcBmp.getHeight();
		} else {
			newSize = srcBmp.getWidth();
		}
		Bitmap background = Bitmap.createBitmap(newSize, newSize, srcBmp.getConfig());
		Canvas canvas = new Canvas(background);
		if (srcBmp.getWidth() > srcBmp.getHeight()) {
		    float offset = (srcBmp.getWidth() - newSize)/2;
		    canvas.drawBitmap(srcBmp, -offset, 0, null);
		} else{
		    float offset = (srcBmp.getHeight() - newSize)/2;
		    canvas.drawBitmap(srcBmp, 0, -offset, null);
		}
		return background;
	}

	/**
	 * Copies the content behind the URI into the temp file. Any exception gives false; both
	 * streams are closed either way.
	 */
	public static boolean copyImageToTmpFile(Context context, Uri srcFileUri) {
		try (InputStream srcFileInputStream = context.getContentResolver().openInputStream(srcFileUri);
			 FileOutputStream tmpImageFileOutputStream = new FileOutputStream(getInstance().getTmpImageFile(context))) {
			copyStream(srcFileInputStream, tmpImageFileOutputStream);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes the bitmap as JPEG at the given quality, expected 0 to 100; any exception gives
	 * false.
	 */
	public static boolean copyImageToTmpFile(Context context, int quality, Bitmap bitmap) {
		try {
			FileOutputStream tmpImageFileOutputStream = new FileOutputStream(getInstance().getTmpImageFile(context));
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, tmpImageFileOutputStream);
			tmpImageFileOutputStream.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; neither stream is closed here, so the caller
	 * owns them.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * True only when the state is MEDIA_MOUNTED; a read-only mount counts as not writable.
	 */
	private static boolean isCanWeWriteToExternalStorage(Context context) {
		String state = Environment.getExternalStorageState();
		boolean externalStorageAvailable;
		boolean externalStorageWriteable;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			externalStorageAvailable = externalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			externalStorageAvailable = true;
			externalStorageWriteable = false;
		} else {
			externalStorageAvailable = externalStorageWriteable = false;
		}
		return externalStorageAvailable && externalStorageWriteable;
	}

	/**
	 * Creates a single directory level under the external storage root; returns null when it is
	 * missing and mkdir fails, which sends getTmpImageFile to internal storage.
	 */
	private static File getFolder(String folderName) {
		String rootExternalStorage = Environment.getExternalStorageDirectory().toString();
		File appFileDir = new File(rootExternalStorage + "/" + folderName);
		if (!appFileDir.exists() && !appFileDir.mkdir()) return null;
		return appFileDir;
	}

	@SuppressLint("NewApi")
    public static String getPath(Context context, Uri imageUri) {
		if (null == imageUri) return null;
		String picturePath = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor;
		// a document id such as "image:42" names a media row; any other URI is queried itself
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, imageUri)
				&& DocumentsContract.getDocumentId(imageUri).contains(":")) {
			String wholeID = DocumentsContract.getDocumentId(imageUri);
			// Limit 2 keeps everything after the first colon, so "image:42" gives "42".
			String id = wholeID.split(":", 2)[1];
			String sel = MediaStore.Images.Media._ID + "=?";
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, sel, new String[] { id }, null);
		} else {
			cursor = context.getContentResolver().query(imageUri, projection, null, null, null);
		}
		try {
			// A null cursor throws here and is caught; finally closes any cursor that was
			// returned.
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) picturePath = cursor.getString(column_index);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
		return picturePath;
	}

	public static BitmapProcessor getBitmapProcessor(final int imageViewSize) {
        return new BitmapProcessor() {
        	@Override
            public Bitmap process(Bitmap bmp) {
                try {
					Bitmap b = resizeBitmap(imageViewSize, bmp);
					b = getSquareBitmap(b);
					return b;
				} catch (Exception e) {
					// Any failure while resizing or cropping returns the original bitmap
					// unchanged.
					return bmp;
				}
            }
        };
    }

	/**
	 * Divides both sides by one integer ratio. When both sides exceed newMaxSize, ratio is the
	 * longer side over it: 1000x800 with 300 gives 1000/300 = 3, so 333x266. Otherwise ratio is
	 * newMaxSize over the shorter side, and the sides are still divided by it.
	 */
	public static Bitmap resizeBitmap(int newMaxSize, Bitmap bitmap) {
		int ratio;
		if (newMaxSize < bitmap.getWidth() && newMaxSize < bitmap.getHeight()) {
			if (bitmap.getWidth() > bitmap.getHeight()) {
				ratio = bitmap.getWidth() / newMaxSize;
			} else {
				ratio = bitmap.getHeight() / newMaxSize;
			}
		} else {
			if (bitmap.getWidth() > bitmap.getHeight()) {
				ratio = newMaxSize / bitmap.getHeight();
			} else {
				ratio = newMaxSize / bitmap.getWidth();
			}
		}
		// Filtering is off, so scaling samples pixels without smoothing.
		return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / ratio, bitmap.getHeight() / ratio, false);
	}
}
