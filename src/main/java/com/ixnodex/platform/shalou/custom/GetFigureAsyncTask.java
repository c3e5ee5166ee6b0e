package com.ixnodex.platform.shalou.custom;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Downloads a figure (avatar) and shows it; the view keeps its image when it can't be had.
 */
public class GetFigureAsyncTask extends AsyncTask<String, Void, Bitmap> {
	private CustomRoundImageView imgFigure;

	public GetFigureAsyncTask(CustomRoundImageView imgFigure) {
		this.imgFigure = imgFigure;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		return GetImageAsyncTask.getBitmap(urls[0]);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			imgFigure.setImageBitmap(bitmap);
		}
	}
}
