/*
 * Reads a JSON object's "id" as a long; getLong throws JSONException when it is absent or not
 * numeric.
 */
package ua.renlalix.deepmemo.network;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

	public JSONHelper() {
	}

	public long getId(JSONObject json) throws JSONException,
			NullPointerException {

		return json.getLong("id");
	}
}
