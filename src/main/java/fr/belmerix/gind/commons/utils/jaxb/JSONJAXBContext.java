/*
 * Tells whether a string parses as a JSON object or, failing that, as a JSON array, using the
 * org.json parsers and discarding what they build.
 */
package fr.belmerix.gind.commons.utils.jaxb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONJAXBContext {

	public static boolean isJSONValid(String json) {
		try {
			new JSONObject(json);
			return true;
		} catch (JSONException ex) {
			return isJSONArrayValid(json);
		}
	}

	public static boolean isJSONArrayValid(String json) {
		try {
			new JSONArray(json);
			return true;
		} catch (JSONException ex) {
			return false;
		}
	}
}
