package com.ibm.team.integration.core.common.http;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import com.ibm.team.integration.core.common.json.JSONObject;

/**
 * Reads HTTP response bodies as JSON.
 */
public final class JSONEntity {

	private JSONEntity() {
	}

	/**
	 * Reads the response body (charset from its Content-Type, UTF-8 by default) as a JSON object.
	 * @return the object; an empty object when the response has no body
	 * @throws IOException when the body cannot be read or is not a JSON object
	 */
	public static JSONObject getJSONObject(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return new JSONObject();
		}
		String body = EntityUtils.toString(entity, StandardCharsets.UTF_8);
		if (body == null || body.trim().length() == 0) {
			return new JSONObject();
		}
		return JSONObject.parse(new StringReader(body));
	}
}
