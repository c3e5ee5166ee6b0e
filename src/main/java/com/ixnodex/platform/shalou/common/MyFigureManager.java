/*
 * Extends the avatar download task: after the base class shows the bitmap on the UI thread, it can
 * also write the bitmap as a JPEG in the app's private files directory.
 */
package com.ixnodex.platform.shalou.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixnodex.platform.shalou.custom.CustomRoundImageView;
import com.ixnodex.platform.shalou.custom.GetFigureAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads the avatar and shows it; when asked to save, it also becomes the local avatar file,
 * whose path is stored under "figure".
 */
public class MyFigureManager extends GetFigureAsyncTask {
	private Context context;
	private boolean isSave;

	public MyFigureManager(Context context, CustomRoundImageView imgFigure, boolean isSave) {
		super(imgFigure);
		this.context = context;
		this.isSave = isSave;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// The base class shows the bitmap first; the file is written only when saving was asked
		// for and the download produced a bitmap.
		super.onPostExecute(bitmap);
		if (isSave && bitmap != null) {
			File image = new File(context.getFilesDir(), "figure.jpg");
			try {
				FileOutputStream outputStream = new FileOutputStream(image);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				// Each save overwrites the same figure.jpg. The path is stored only after the file
				// is closed, and an IOException skips storing it.
				outputStream.close();

				MySharedPreferences mySharedPreferences = new MySharedPreferences(context);
				mySharedPreferences.putString("figure", image.getPath());
				mySharedPreferences.commit();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
