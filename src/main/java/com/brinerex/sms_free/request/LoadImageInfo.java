package com.brinerex.sms_free.request;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

/**
 * Target view and fallback sources for DownloadImageTask. Alpha defaults to 255 and the draw type
 * to BACKGROUD.
 */
public class LoadImageInfo {

	public enum DRAWTYPE {
		BACKGROUD, DRTOP, DRLEFT, DRRIGHT, DRBOTTOM
	}

	private Context context;
	private View view;
	private String defautlFileName;
	private Uri defautlImgUri;
	private int alpha = 255;
	private DRAWTYPE drawType = DRAWTYPE.BACKGROUD;

	private LoadImageInfo(Context context, View view) {
		this.context = context;
		this.view = view;
	}

	public static LoadImageInfo newLoadImageInfo(Context context, View view) {
		return new LoadImageInfo(context, view);
	}

	public LoadImageInfo with(Uri defautlImgUri) {
		this.defautlImgUri = defautlImgUri;
		return this;
	}

	public LoadImageInfo with(String defautlFileName) {
		this.defautlFileName = defautlFileName;
		return this;
	}

	/**
	 * Alpha is 0–255 and is applied only to backgrounds.
	 */
	public LoadImageInfo with(int alpha) {
		this.alpha = alpha;
		return this;
	}

	public LoadImageInfo with(DRAWTYPE drawType) {
		// Compound-drawable types need a TextView. Any other view throws here.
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

	public Uri getDefautlImgUri() {
		return defautlImgUri;
	}

	public String getDefautlFileName() {
		return defautlFileName;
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
