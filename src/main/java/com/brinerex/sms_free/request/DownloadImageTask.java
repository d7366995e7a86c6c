/*
 * Loads one image for a view on a background thread and draws it on the UI thread. doInBackground
 * first looks in the "images" cache directory for a file named after the URL's last path segment;
 * if none exists and the device is online, it downloads the image and saves it there.
 * onPostExecute draws the bitmap through the LoadImageInfo settings: an ImageView gets it as its
 * drawable, and any other view gets it as a background or as a compound drawable. When no bitmap
 * arrives, setDefault shows the cached default file instead, or else the default Uri.
 */
package com.brinerex.sms_free.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.sms_free.NetChecker;
import com.brinerex.sms_free.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	/**
	 * Name of the cache sub-directory holding downloaded images.
	 */
	private static final String DIR_IMAGE = "images";

	private static String TAG = "DownloadImageTask";

	/**
	 * Context, target view, defaults, alpha and draw type. It is read on the background thread
	 * (context only) and on the UI thread.
	 */
	private LoadImageInfo dlImageInfo;

	private DownloadImageTask(LoadImageInfo dlImageInfo) {
		this.dlImageInfo = dlImageInfo;
	}

	public static DownloadImageTask newDownloadImageTask(
			LoadImageInfo dlImageInfo) {

		return new DownloadImageTask(dlImageInfo);
	}

	/**
	 * Opens the path for writing, which truncates any existing file, and returns the result of the
	 * compress call. It returns false for a null bitmap or when opening or closing the file throws
	 * an IOException.
	 */
	public static boolean saveBitmap(Bitmap b,
			Bitmap.CompressFormat compressFormat, String fullpathToFile) {
		if (b == null) {
			return false;
		}
		try (FileOutputStream outputStream = new FileOutputStream(fullpathToFile)) {
			return saveBitmap(b, compressFormat, outputStream);
		} catch (IOException e) {
			Utils.LOG(e, TAG, "saveBitmap Error");
		}
		return false;
	}

	/**
	 * Quality 100 is the highest JPEG quality; PNG is lossless and ignores it. Any exception from
	 * compress is logged and gives false.
	 */
	public static boolean saveBitmap(Bitmap b,
			Bitmap.CompressFormat compressFormat, FileOutputStream outputStream) {
		if (b == null) {
			return false;
		}
		if (compressFormat == null) {
			// default to JPEG when no format is given
			compressFormat = Bitmap.CompressFormat.JPEG;
		}
		try {
			return b.compress(compressFormat, 100, outputStream);
		} catch (Exception e) {
			Utils.LOG(e, TAG, "saveBitmap Error");
		}
		return false;
	}

	/**
	 * inSampleSize 1 decodes at full resolution. decodeFile gives null for a missing or
	 * undecodable file, and callers treat that as "no image".
	 */
	public static Bitmap getBitmapFromLocalPath(String path) {
		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;

			return BitmapFactory.decodeFile(path, options);
		} catch (Exception e) {
			Utils.LOG(e, TAG, "saveBitmap Error");
		}

		return null;
	}

	/**
	 * Resolves a bare file name inside the "images" cache directory that Utils.dirCache returns.
	 */
	public static File fileImage(Context context, String filename) {
		File dir = Utils.dirCache(context, DIR_IMAGE);
		return new File(dir, filename);
	}

	protected Bitmap doInBackground(String... urls) {
		String urlDisplay = urls[0];
		Bitmap bitmap = null;
		try {
			String filename = urlDisplay.substring(urlDisplay
					.lastIndexOf("/") + 1);
			File dirImage = fileImage(dlImageInfo.getContext(), filename);
			// A cached file that fails to decode leaves bitmap null, so onPostExecute shows the
			// default and nothing is downloaded again.
			if (dirImage.exists()) {
				bitmap = getBitmapFromLocalPath(dirImage.getPath());
			} else {
				// The download happens only online and only for URLs that start with "http".
				// Otherwise bitmap stays null and the default is used.
				if (NetChecker.isOnline(dlImageInfo.getContext())
						&& urlDisplay.indexOf("http") == 0) {
					InputStream in = new URL(urlDisplay).openStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// Data that is no image is not cached, so a later load downloads it again.
					if (bitmap == null) {
						return null;
					}
					Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

					// Any ".png" after index 0 in the URL selects PNG and keeps the alpha channel.
					// Every other URL is cached as JPEG.
					if (urlDisplay.indexOf(".png") > 0) {
						format = Bitmap.CompressFormat.PNG;
						bitmap.setHasAlpha(true);
					}
					dirImage.createNewFile();
					saveBitmap(bitmap, format, dirImage.getPath());
				}
			}

		} catch (Exception e) {
			// An exception thrown after decoding still returns the decoded bitmap; it is only left
			// uncached.
			Utils.LOG("Error 1", e.getMessage(), e);
		}
		return bitmap;
	}

	/**
	 * Does nothing when no default Uri is set. An ImageView loads the Uri itself; other views get
	 * a Drawable read through the ContentResolver, with the Uri string as its source name.
	 */
	private void setByUri() {
		if (dlImageInfo.getDefaultImgUri() != null) {
			if (dlImageInfo.getView() instanceof ImageView) {
				((ImageView) dlImageInfo.getView())
						.setImageURI(dlImageInfo.getDefaultImgUri());
			} else {
				try {
					Drawable dr = Drawable.createFromStream(dlImageInfo
							.getContext().getContentResolver()
							.openInputStream(dlImageInfo.getDefaultImgUri()),
							dlImageInfo.getDefaultImgUri().toString());

					setDrawableToView(dr);
				} catch (Exception e) {
					Utils.LOG("SetDefault Error 1", e.getMessage(), e);
				}

			}
		}
	}

	/**
	 * BACKGROUD replaces the background and is the only type that applies alpha (0–255). Every
	 * other type casts the view to TextView, which LoadImageInfo.with(DRAWTYPE) enforces, and
	 * DRBOTTOM falls to the last branch.
	 */
	private void setDrawableToView(Drawable dr) {
		if (dlImageInfo.getDrawType() == LoadImageInfo.DRAWTYPE.BACKGROUD) {
			dlImageInfo.getView().setBackground(dr);
			dlImageInfo.getView().getBackground()
					.setAlpha(dlImageInfo.getAlpha());
		} else {
			TextView v = (TextView) dlImageInfo.getView();
			if (dlImageInfo.getDrawType() == LoadImageInfo.DRAWTYPE.DRLEFT) {
				v.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
			} else if (dlImageInfo.getDrawType() == LoadImageInfo.DRAWTYPE.DRTOP) {
				v.setCompoundDrawablesWithIntrinsicBounds(null, dr, null, null);
			} else if (dlImageInfo.getDrawType() == LoadImageInfo.DRAWTYPE.DRRIGHT) {
				v.setCompoundDrawablesWithIntrinsicBounds(null, null, dr, null);
			} else {
				v.setCompoundDrawablesWithIntrinsicBounds(null, null, null, dr);
			}
		}
	}

	/**
	 * The default file name takes precedence; the Uri is used only when no name is set or the
	 * named file is missing or does not decode.
	 */
	private void setDefault() {
		try {
			if (isEmpty(dlImageInfo.getDefaultFileName())) {

				setByUri();
			} else {

				File dirImage = fileImage(dlImageInfo.getContext(),
						dlImageInfo.getDefaultFileName());
				Bitmap bitmap = dirImage.exists() ? getBitmapFromLocalPath(dirImage.getPath()) : null;
				if (bitmap != null) {
					// Reuses onPostExecute to draw the cached default bitmap the same way as a
					// downloaded one; a file that does not decode falls back to the Uri.
					onPostExecute(bitmap);
				} else {
					setByUri();
				}
			}
		} catch (Exception e) {
			Utils.LOG("SetDefault Error 2", e.getMessage(), e);
		}
	}

	/**
	 * A whitespace-only name counts as empty, as does null.
	 */
	private boolean isEmpty(String data) {
		return data == null || data.trim().isEmpty();
	}

	/**
	 * Runs on the UI thread. An ImageView receives the drawable directly, so draw type and alpha
	 * apply only to other views.
	 */
	protected void onPostExecute(Bitmap result) {
		if (result == null) {
			setDefault();
		} else {
			Drawable dr = new BitmapDrawable(dlImageInfo.getContext()
					.getResources(), result);
			if (dlImageInfo.getView() instanceof ImageView) {
				((ImageView) dlImageInfo.getView()).setImageDrawable(dr);
			} else {
				setDrawableToView(dr);
			}
		}
	}
}
