/*
 * Fetches version data off the UI thread. Back on the UI thread, it compares that data with the
 * installed version code and, if the server's is newer, asks the user before starting a download.
 * Any failure, from no response to a status other than "0" or bad JSON, yields null and no dialog.
 */
package com.ixnodex.platform.shalou.common;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import com.ixnodex.platform.shalou.R;
import com.ixnodex.platform.shalou.custom.CustomConfirmDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the newest version. When its code is above this one's, a dialog offers the
 * update; on confirm DownloadManager downloads the apk and its id is stored under "download_id",
 * so that MyBroadcastReceiver installs it when the download completes.
 */
public class MyVersionManager extends AsyncTask<Void, Void, JSONObject> {
	private Context context;
	private MyDevice myDevice;

	public MyVersionManager(Context context) {
		this.context = context;
		this.myDevice = new MyDevice(context);
	}

	@Override
	protected JSONObject doInBackground(Void... voids) {
		MyHttpURLConnection myHttpURLConnection = new MyHttpURLConnection(context);
		String url = context.getString(R.string.app_host_aip_url).concat(context.getString(R.string.app_version_url));
		String response = myHttpURLConnection.getServerReturnString(url, null);
		if (response != null && !response.isEmpty()) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				// Only status "0" counts as success here, and the check compares the text, not a
				// number.
				if (jsonObject.getString("status").equals("0")) {
					return new JSONObject(jsonObject.getString("data"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject version) {
		// optInt gives 0 when version_code is missing, so no dialog opens in that case; for
		// example, a server code of 12 against an installed 11 offers the update.
		if (version != null && version.optInt("version_code") > myDevice.getVersionCode()) {
			final int versionCode = version.optInt("version_code");
			final String versionName = version.optString("version_name");
			final String apkUrl = version.optString("apk_url");
			final CustomConfirmDialog customConfirmDialog = new CustomConfirmDialog(context);
			customConfirmDialog.openConfirmDialog("发现新版本 " + versionName + "，是否更新？", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog closes before the download is queued; the cancel button only
					// closes it.
					customConfirmDialog.closeConfirmDialog();
					download(apkUrl, versionName, versionCode);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customConfirmDialog.closeConfirmDialog();
				}
			});
		}
	}

	private void download(String apkUrl, String versionName, int versionCode) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
		// The file goes to the app's own Downloads folder in external storage, under the name
		// MyDevice builds from the version.
		request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, myDevice.getApkSaveName(versionName, versionCode));
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		long downloadId = downloadManager.enqueue(request);

		MySharedPreferences mySharedPreferences = new MySharedPreferences(context);
		// A later download replaces the stored id, so the key keeps only the latest queued id.
		mySharedPreferences.putLong("download_id", downloadId);
		mySharedPreferences.commit();
	}
}
