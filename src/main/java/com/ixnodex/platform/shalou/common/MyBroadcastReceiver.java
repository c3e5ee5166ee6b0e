/*
 * Handles a finished system download. If the download's id matches the one saved under
 * "download_id", it looks up the file's local path, saves that path under "package" and has
 * MyDevice start the install.
 */
package com.ixnodex.platform.shalou.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

public class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MyDevice myDevice=new MyDevice(context);
		MySharedPreferences mySharedPreferences=new MySharedPreferences(context);
		switch(intent.getAction()){
		case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
			long download_id=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			// The saved id defaults to 0 and the missing extra defaults to -1, so a missing extra
			// never matches a missing saved id.
			long old_download_id=mySharedPreferences.getLong("download_id", 0);
			if(old_download_id == download_id){
				DownloadManager dm=(DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
				// The downloaded file's own path: getUriForDownloadedFile gives a content URI, whose path is no file.
				Cursor cursor=dm.query(new DownloadManager.Query().setFilterById(old_download_id));
				cursor.moveToFirst();
				// The path is committed to preferences before installApk runs, because installApk
				// reads it back from there instead of taking an argument.
				String apk_package=Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
				cursor.close();
				mySharedPreferences.putString("package", apk_package);
				mySharedPreferences.commit();
				myDevice.installApk();
			}
			break;
		}
	}
}
