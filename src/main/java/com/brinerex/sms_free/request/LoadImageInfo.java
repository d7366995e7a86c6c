/*
 * Holds the settings that DownloadImageTask reads: context, target view, a default image given by
 * cache file name or by Uri, alpha (default 255) and draw type (default BACKGROUD). Each with
 * overload sets one value and returns this for chaining. with(DRAWTYPE) rejects any view that is
 * not a TextView.
 */
package com.brinerex.sms_free.request;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

public class LoadImageInfo {

	/**
	 * BACKGROUD replaces the view background. The other values place the image as the TextView
	 * compound drawable on that side.
	 */
	public enum DRAWTYPE {
		BACKGROUD, DRTOP, DRLEFT, DRRIGHT, DRBOTTOM
	}

	private Context context;
	private View view;
	private String defaultFileName;
	private Uri defaultImgUri;
	/**
	 * Applied only to background drawables, in the range 0–255.
	 */
	private int alpha = 255;
	private DRAWTYPE drawType = DRAWTYPE.BACKGROUD;

	private LoadImageInfo(Context context, View view) {
		this.context = context;
		this.view = view;
	}

	public static LoadImageInfo newLoadImageInfo(Context context, View view) {
		return new LoadImageInfo(context, view);
	}

	public LoadImageInfo with(Uri defaultImgUri) {
		this.defaultImgUri = defaultImgUri;
		return this;
	}

	public LoadImageInfo with(String defaultFileName) {
		this.defaultFileName = defaultFileName;
		return this;
	}

	public LoadImageInfo with(int alpha) {
		this.alpha = alpha;
		return this;
	}

	/**
	 * The check runs for every value, including BACKGROUD. A view that is not a TextView throws
	 * before any value is stored.
	 */
	public LoadImageInfo with(DRAWTYPE drawType) {
		if (!(view instanceof TextView)) {
			throw new UnsupportedOperationException("Can not support for "
					+ view.getClass().getName());
		}
		this.drawType = drawType;
		return this;
	}

	public View getView() {
		return view;
	}

	public Uri getDefaultImgUri() {
		return defaultImgUri;
	}

	public String getDefaultFileName() {
		return defaultFileName;
	}

	public Context getContext() {
		return context;
	}

	public int getAlpha() {
		return alpha;
	}

	public DRAWTYPE getDrawType() {
		return drawType;
	}
}
