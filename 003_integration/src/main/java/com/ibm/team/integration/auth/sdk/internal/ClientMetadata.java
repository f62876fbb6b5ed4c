/*
 * Wraps a parsed registration response and reads its fields by key on each call. The string
 * getters cast the value and return null when the key is absent. The array getters fall back to an
 * empty array. The nested Builder collects a registration request body in a single JSONObject. Its
 * set replaces a key, while its add appends to an array that is created on first use, skipping
 * values already present. Callers chain the setters and then take the object from build.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.core.common.json.JSONArray;
import com.ibm.team.integration.core.common.json.JSONObject;

/**
 * The metadata of a client registration (OpenID Connect dynamic client registration, with the
 * authorization server's own properties), as read from a registration response.
 */
public final class ClientMetadata {

	/**
	 * Held as given, not copied, so later changes to this object show through every getter.
	 */
	private final JSONObject json;

	public ClientMetadata(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		// A value of another JSON type under this key makes the cast throw ClassCastException; the
		// same holds for each string getter.
		return (String) json.get("client_id");
	}

	public String getRegistrationUri() {
		return (String) json.get("registration_client_uri");
	}

	public String getSecret() {
		return (String) json.get("client_secret");
	}

	public String getName() {
		return (String) json.get("client_name");
	}

	public String getFunctionalUserId() {
		return (String) json.get("functional_user_id");
	}

	/** Never null. */
	public JSONArray getTrustedUriPrefixes() {
		return array("trusted_uri_prefixes");
	}

	/** Never null. */
	public JSONArray getPostLogoutUris() {
		return array("post_logout_redirect_uris");
	}

	/** Never null. */
	public JSONArray getFunctionalGroupIds() {
		return array("functional_user_groupIds");
	}

	private JSONArray array(String key) {
		Object value = json.get(key);
		// A missing key, or a key holding something else such as a string, gives a fresh array
		// that is not stored back, so adding to it leaves the metadata unchanged.
		return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
	}

	/**
	 * Builds the body of a registration request.
	 */
	public static final class Builder {

		private final JSONObject json = new JSONObject();

		public Builder setAppType(String applicationType) {
			return set("application_type", applicationType);
		}

		public Builder setAuthMethod(String tokenEndpointAuthMethod) {
			return set("token_endpoint_auth_method", tokenEndpointAuthMethod);
		}

		public Builder addResponseType(String responseType) {
			return add("response_types", responseType);
		}

		public Builder addGrantType(String grantType) {
			return add("grant_types", grantType);
		}

		public Builder setSubjectType(String subjectType) {
			return set("subject_type", subjectType);
		}

		public Builder setScope(String scope) {
			return set("scope", scope);
		}

		/** The scopes granted without asking the user for consent. */
		public Builder setPreauthorizedScope(String scope) {
			return set("preauthorized_scope", scope);
		}

		/** Whether the user is signed out without being asked. */
		public Builder setPreauthorizedEndSession(boolean preauthorized) {
			// Boxed so the body holds a JSON boolean rather than a string.
			return set("preauthorized_end_session", Boolean.valueOf(preauthorized));
		}

		/** Whether the client may introspect tokens. */
		public Builder canIntrospect(boolean introspect) {
			return set("introspect_tokens", Boolean.valueOf(introspect));
		}

		public Builder setClientId(String clientId) {
			return set("client_id", clientId);
		}

		public Builder setClientSecret(String clientSecret) {
			return set("client_secret", clientSecret);
		}

		public Builder setName(String name) {
			return set("client_name", name);
		}

		/** The user the client's client_credentials tokens act as. */
		public Builder setUserId(String functionalUserId) {
			return set("functional_user_id", functionalUserId);
		}

		public Builder addGroupId(String functionalUserGroupId) {
			return add("functional_user_groupIds", functionalUserGroupId);
		}

		public Builder addGroupIds(JSONArray functionalUserGroupIds) {
			// Each element goes through add, so duplicates are dropped both within the input and
			// against what is already there: adding ["a","a","b"] to ["b"] gives ["b","a"].
			for (Object groupId : functionalUserGroupIds) {
				add("functional_user_groupIds", groupId);
			}
			return this;
		}

		public Builder addTrustedUri(String trustedUriPrefix) {
			return add("trusted_uri_prefixes", trustedUriPrefix);
		}

		public Builder addRedirectUri(String redirectUri) {
			return add("redirect_uris", redirectUri);
		}

		public Builder addLogoutUri(String postLogoutRedirectUri) {
			return add("post_logout_redirect_uris", postLogoutRedirectUri);
		}

		/** The metadata set so far. */
		public JSONObject build() {
			// Returns the builder's own object, not a copy, so any builder call made after build
			// still changes what was returned.
			return json;
		}

		@SuppressWarnings("unchecked")
		private Builder set(String key, Object value) {
			json.put(key, value);
			return this;
		}

		@SuppressWarnings("unchecked")
		private Builder add(String key, Object value) {
			// The cast holds because the setters and the adders write disjoint keys, so only add
			// ever stores under an array key.
			JSONArray array = (JSONArray) json.get(key);
			if (array == null) {
				array = new JSONArray();
				json.put(key, array);
			}
			// contains compares with equals, so a repeated value is stored once and the order of
			// first addition is kept.
			if (!array.contains(value)) {
				array.add(value);
			}
			return this;
		}
	}
}
