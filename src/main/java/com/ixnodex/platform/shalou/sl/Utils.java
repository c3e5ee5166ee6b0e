/*
 * Static helpers: an empty-string check, an amount format check, and flattening of simple XML into
 * a map.
 */
package com.ixnodex.platform.shalou.sl;

import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public final class Utils {
	
	public static boolean emptyString(String str){
		return null==str || 0==str.length();
	}
	
	public static boolean validAmount(String str){
		// Allows 1 to 12 digits with an optional dot and 1 or 2 decimals: "12.5" passes, while
		// "12.345", ".5" and "5." fail.
		String regex = "^[0-9]{1,12}(\\.[0-9]{1,2}){0,1}$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		
		return m.find();
	}
	
	public static Map<String,String> decodeXml(String content) {

		try {
			Map<String, String> xml = new HashMap<>();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(content));
			int event = parser.getEventType();
			// Each start tag other than the root "xml" maps to its text, and a repeated tag keeps
			// the last value; an element with child tags makes nextText throw, so the whole call
			// returns null.
			while (event != XmlPullParser.END_DOCUMENT) {
				String nodeName = parser.getName();
				switch (event) {
				case XmlPullParser.START_TAG:
					if (!"xml".equals(nodeName)) {
						xml.put(nodeName, parser.nextText());
					}
					break;
				default:
					break;
				}
				event = parser.next();
			}

			return xml;
		} catch (Exception e) {
			Log.e("orion", e.toString());
		}
		return null;

	}
}
