/*
 * Turns one dictation result from the recognizer into plain text by walking its word list and
 * appending the top candidate of each word in order.
 */
package com.tutk.kalay.xunfei;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the text out of the recognizer's JSON results.
 */
public class JsonParser {

	/**
	 * A dictation result holds its words in "ws", each with candidates in "cw"; the first
	 * candidate's "w" of every word is joined. Returns "" for JSON it cannot read, never null.
	 */
	public static String parseIatResult(String json)
	{
		StringBuilder text = new StringBuilder();
		try
		{
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++)
			{
				JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
				text.append(candidates.getJSONObject(0).getString("w"));
			}
		}
		catch (JSONException e)
		{
			// A missing key or wrong type anywhere ends the loop here, so the words appended
			// before the bad one are still returned.
			e.printStackTrace();
		}
		return text.toString();
	}
}
