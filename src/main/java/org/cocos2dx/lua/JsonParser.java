/*
 * Reads the text out of a dictation result: "ws" lists the words, each with "cw", its candidates;
 * the text is the first candidate's "w" of each word, in order.
 */
package org.cocos2dx.lua;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	/**
	 * A result that doesn't parse gives "".
	 */
	public static String parseIatResult(String json) {
		StringBuffer ret = new StringBuffer();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		return ret.toString();
	}
}
