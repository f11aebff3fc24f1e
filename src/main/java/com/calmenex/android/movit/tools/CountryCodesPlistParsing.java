/*
 * Turns a bundled property-list resource into a map by walking it once with a pull parser and
 * pairing each key element with the next string element. The instance keeps only the Context
 * needed to open the resource, so each call parses the file again and returns a new map.
 */
package com.calmenex.android.movit.tools;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import com.calmenex.android.movit.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class CountryCodesPlistParsing {

	private static final String TAG = "CountryCodesPlistParsing";

	private final Context context;

	public CountryCodesPlistParsing(Context context) {
		this.context = context;
	}

	/**
	 * Reads res/raw/country_codes.plist and returns calling code (digits only) to country name.
	 * Each <key> is paired with the <string> that follows it. On a read or parse error the
	 * entries read so far are returned; the result is never null.
	 */
	public HashMap<String, String> getCountryCodesPlistValues() {
		HashMap<String, String> values = new HashMap<String, String>();
		InputStream in = null;
		try {
			in = context.getResources().openRawResource(R.raw.country_codes);
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, getName returns the element name exactly as written, e.g. key.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, "UTF-8");

			String key = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("key".equals(name)) {
						// nextText leaves the parser on the element's end tag; a key holding child
						// elements throws and ends the parse with the entries read so far.
						key = parser.nextText().trim();
					} else if ("string".equals(name)) {
						String value = parser.nextText().trim();
						// A string with no pending key is dropped, a second key before any string
						// replaces the first, and a repeated key keeps the later value.
						if (key != null) {
							values.put(key, value);
						}
						key = null;
					}
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Failed to parse country codes plist", e);
		} catch (IOException e) {
			Log.e(TAG, "Failed to read country codes plist", e);
		} catch (Resources.NotFoundException e) {
			// Resources.NotFoundException is unchecked, so it needs its own catch to keep the
			// empty-map result.
			Log.e(TAG, "Country codes plist not found", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.w(TAG, "Failed to close country codes plist", e);
				}
			}
		}
		return values;
	}

}
