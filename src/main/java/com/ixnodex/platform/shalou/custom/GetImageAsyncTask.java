package com.ixnodex.platform.shalou.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one picture of CustomPicturePager: the loading layout shows meanwhile, then the
 * picture shows, or the error layout does when the picture could not be had.
 */
public class GetImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
	private CustomPictureView customPictureView;
	private LinearLayout lytLoadError;
	private LinearLayout lytLoading;

	public GetImageAsyncTask(CustomPictureView customPictureView, LinearLayout lytLoadError, LinearLayout lytLoading) {
		this.customPictureView = customPictureView;
		this.lytLoadError = lytLoadError;
		this.lytLoading = lytLoading;
	}

	@Override
	protected void onPreExecute() {
		lytLoadError.setVisibility(View.GONE);
		lytLoading.setVisibility(View.VISIBLE);
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		return getBitmap(urls[0]);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		lytLoading.setVisibility(View.GONE);
		if (bitmap != null) {
			customPictureView.setImageBitmap(bitmap);
		} else {
			lytLoadError.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Downloads and decodes a picture; null when it can't be had.
	 */
	public static Bitmap getBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(30000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return BitmapFactory.decodeStream(conn.getInputStream());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}
}
