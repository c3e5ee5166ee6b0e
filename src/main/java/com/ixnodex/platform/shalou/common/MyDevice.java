/*
 * Device and package helpers: resolving a resource id from a path's file name, reading the
 * installed version, checking the network and running activities, and opening or deleting a
 * downloaded APK. installApk and deleteApk share the "package" preference with
 * MyBroadcastReceiver, which stores the APK's file path there. The static decodeXml turns flat XML
 * into a map from tag to text.
 */
package com.ixnodex.platform.shalou.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Xml;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class MyDevice{
	private Context context;
	
	public MyDevice(Context context){
		this.context=context;
	}

	public String getResourceName(String location){
		String name="";
		// Captures the word between the last slash and the extension, e.g. "/res/img/logo.png"
		// gives "logo"; with no match the result stays "".
		Pattern pattern=Pattern.compile("/(\\w+).\\w+$");
		Matcher matcher = pattern.matcher(location);
		while(matcher.find()){
			name=matcher.group(1);
		}
		return name;
	}
	
	public int getResourceId(String resourceName,String resourceType){
		int resourceId=0;
		// An empty name skips the lookup and yields 0, the same value getIdentifier returns for an
		// unknown name.
		if(resourceName.length()>0){
			resourceId=context.getResources().getIdentifier(resourceName,resourceType,context.getPackageName());
		}
		return resourceId;
	}
	
	public String getVersionName(){
		// Returned if the package lookup throws; getVersionCode likewise falls back to 0.
		String verName="1.0";
		try {
			PackageInfo packInfo=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			verName=packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return verName;
	}

	public int getVersionCode(){
		int verCode=0;
		try {
			PackageInfo packInfo=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			verCode=packInfo.versionCode;		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return verCode;
	}
	
	public String getApkSaveName(String versionName,int versionCode){
		// For example, versionName "2.1" and versionCode 7 give "shalou_2.1_7.apk".
		return "shalou_"+versionName+"_"+versionCode+".apk";
	}
	
	public boolean isNetworkConnected(){
		ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni=cm.getActiveNetworkInfo();
		if (ni != null){
			// A network that is still connecting counts as connected; no active network gives
			// false.
			return ni.isConnectedOrConnecting();
		}
		return false;
	}
	
	public boolean activityIsRun(String activityName){
		boolean isRun=false;
		ActivityManager activityManager=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> rti=activityManager.getRunningTasks(100);
		// activityName is relative to the package, e.g. "ui.Main" is compared as
		// "<package>.ui.Main" against the top and base activity of up to 100 tasks.
		String string=context.getPackageName()+".";
		for(ActivityManager.RunningTaskInfo run:rti){
			if (run.topActivity.getClassName().equals(string.concat(activityName)) ||
				run.baseActivity.getClassName().equals(string.concat(activityName))){
				isRun=true;
				break;
			}
		}
		return isRun;
	}
	
	public void installApk(){
		MySharedPreferences mySharedPreferences = new MySharedPreferences(context);
		String apk_package=mySharedPreferences.getString("package", "");
		File file=new File(apk_package);
		// A stored path whose file is gone is cleared, so later calls do not try it again.
		if(file.exists()){
			Intent intent=new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
			context.startActivity(intent);
		}else{
			mySharedPreferences.putString("package", "");
			mySharedPreferences.commit();
		}
	}
	
	public void deleteApk(){
		MySharedPreferences mySharedPreferences=new MySharedPreferences(context);
		String apk_package=mySharedPreferences.getString("package", "");
		File file=new File(apk_package);
		if(file.exists()){
			file.delete();
		}
		mySharedPreferences.putString("package", "");
		mySharedPreferences.commit();
	}
	
	public static Map<String,String> decodeXml(String content){
		try{
			Map<String,String> xml=new HashMap<String,String>();
			XmlPullParser parser=Xml.newPullParser();
			parser.setInput(new StringReader(content));
			int event=parser.getEventType();
			while(event!=XmlPullParser.END_DOCUMENT){
				String tag =parser.getName();
				switch (event){
				case XmlPullParser.START_TAG:
					// The root element named "xml" is skipped and each other start tag is stored
					// with its text, so a repeated tag overwrites the earlier one.
					if(!"xml".equals(tag)){
						xml.put(tag, parser.nextText());
					}
					break;
				}
				event=parser.next();
			}
			return xml;
		}catch(Exception e){
		}
		// Any parse error ends here with null rather than a partial map, including nextText on an
		// element that has child elements.
		return null;
	}
}
