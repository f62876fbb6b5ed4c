package com.ibm.team.integration.auth.sdk;

import com.ibm.team.integration.auth.sdk.internal.AuthenticatorHelper;
import com.ibm.team.integration.auth.sdk.internal.ClientMetadata;
import com.ibm.team.integration.auth.sdk.internal.HttpClientSecurityConfiguration;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.core.common.http.JSONEntity;
import com.ibm.team.integration.core.common.json.JSONArray;
import com.ibm.team.integration.core.common.json.JSONObject;
import com.ibm.team.integration.serviceability.common.localization.IMessage;
import com.ibm.team.integration.serviceability.common.localization.MessageBundle;
import com.ibm.team.integration.serviceability.common.logging.ILog;
import com.ibm.team.integration.serviceability.common.logging.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * One registration request against an authorization server, built by a static factory and then
 * adjusted by the modifier methods before execute() sends it. No field records the kind of action.
 * The is*Action methods infer it from which constructor arguments were null, so a new factory must
 * pass a null pattern those tests can tell apart.
 */
public final class RegistrationAction {
	//
	// Parameter names used in the registration results
	//
	public static final String CLIENT_ID_PARM = "client_id";
	public static final String CLIENT_SECRET_PARM = "client_secret";
	public static final String REGISTRATION_CLIENT_URI_PARM = "registration_client_uri";
	public static final String ETAG_PARM = "etag";
	public static final String CLIENT_NAME_PARM = "client_name";
	public static final String POST_LOGOUT_REDIRECT_URIS_PARM = "post_logout_redirect_uris";
	public static final String TRUSTED_URI_PREFIXES_PARM = "trusted_uri_prefixes";
	public static final String FUNCTIONAL_USER_ID_PARM = "functional_user_id";
	public static final String FUNCTIONAL_GROUP_IDS_PARM = "functional_user_groupIds";
	/**
	 * find() accepts only these property names. Anything else is rejected before a request is
	 * made.
	 */
	private static final String searchablePropertiesAsArray[] = new String[] {CLIENT_ID_PARM, CLIENT_SECRET_PARM, REGISTRATION_CLIENT_URI_PARM,
		CLIENT_NAME_PARM, POST_LOGOUT_REDIRECT_URIS_PARM, TRUSTED_URI_PREFIXES_PARM, FUNCTIONAL_USER_ID_PARM, FUNCTIONAL_GROUP_IDS_PARM};
	private static final Set<String> searchableProperties = new HashSet<String>(Arrays.asList(searchablePropertiesAsArray));
	
	private static final String LOCALHOST = "localhost";
	private static final String IP4LOOPBACK = "127.0.0.1";
	private static final String DEFAULT_HTTPS_PORT_443 = ":443/";
	private static final String DEFAULT_HTTP_PORT_80 = ":80/";
	public static final String RESULT_PARM = "result";
	
	private final HttpClient httpClient;
	private final String authUrl;
	private final String jsaServiceName;
	private final String clientUri;
	private final boolean get;
	private final String jsonPropertyName;
	private final String valueToMatch;
	
	private String authorizationHeaderValue = null;
	private String clientId = null;
	private String clientSecret = null;
	private boolean clientSecretDelete = false;
	private String[] functionalUserGroupIds = null;
	private String functionalUserId = null;
	private boolean functionalUserIdDelete = false;
	private String applicationName = null;
	private boolean applicationNameDelete = false;
	private Set<String> trustedUris = new HashSet<String>();
	private Set<String> trustedUrisToBeDeleted = new HashSet<String>();
	private Set<String> logoutLandingUris = new HashSet<String>();
	private Set<String> logoutLandingUrisToBeDeleted = new HashSet<String>();
	private String eTag = null;
	
	private static final MessageBundle _messages = Messages.bundle;
	
	private static final ILog _logger = Log.getLogger(RegistrationAction.class);
	
	
	/**
	 * Creates an HttpClientSecurityConfiguration for use in registration operation invocations.
	 * @return IHttpClientSecurityConfiguration for invokeRegistration operations. 
	 */
	public static IHttpClientSecurityConfiguration createHttpClientSecurityConfiguration() {
		return new HttpClientSecurityConfiguration();
	}

	/**
	 * Creates a RegistrationAction to locate in the auth server registration objects matching on a property.
	 * If found returns a list of registration_client_uris.
	 * 
	 * @param httpClientSecurityProperties - Used to customize the http client that will be used to find the registration.
	 * 
	 * If null is passed, then the http client will have default settings. 
	 * 
	 * @param authUrl - The authorization server's URL
	 * @param jsonPropertyName - The json property name to search on
	 * @param valueToMatch - The json property value to match
	 * 
	 * For example the following inputs would be used to find a client's registration with a client id = clientIdToFind:
	 * authUrl = "https://authserver.example/guard"
	 * jsonPropertyName = "client_id",
	 * valueToMatch = clientIdToFind  
	 */
	public static RegistrationAction find(IHttpClientSecurityConfiguration httpClientSecurityProperties, String authUrl, String jsonPropertyName, String valueToMatch)
			throws AuthenticatorException {
		
		if (authUrl == null) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"null_registration_action_parameter", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "authUrl argument cannot be null");
		}

		if (jsonPropertyName == null) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"null_registration_action_parameter", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "jsonPropertyName argument cannot be null");
		}
		
		if (valueToMatch == null) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"null_registration_action_parameter", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "objectToMatch argument cannot be null");
		}
		
		// The developer message lists the permitted names so a caller can correct the argument.
		if (!searchableProperties.contains(jsonPropertyName)) {
			String devMessage = String.format("jsonPropertyName '%s' is not a searchable property. Only the following properties are searchable: %s", jsonPropertyName, Arrays.toString(searchablePropertiesAsArray));
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"unknown_registration_find_property", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, devMessage);
		}
		
		_logger.debug("Registration find on %s for property name '%s' and value to match '%s'", authUrl, jsonPropertyName, valueToMatch);
		
		return new RegistrationAction(httpClientSecurityProperties, authUrl, null, null, false, jsonPropertyName, valueToMatch);
	}
	
	/**
	 * Creates a RegistrationAction to create a registration object for an application to allow it to authenticate.
	 * 
	 * @param httpClientSecurityProperties - Used to customize the http client that will be used to create the registration.
	 * 
	 * If null is passed, then the http client will have default settings. 
	 *
	 * @param authUrl - The authorization server's URL
	 * @param jsaServiceName - The servlet name of the service interceptor in the JSA runtime which will begin the authentication process on the runtime.
	 */
	public static RegistrationAction create(IHttpClientSecurityConfiguration httpClientSecurityProperties, String authUrl,
			String jsaServiceName) throws AuthenticatorException {
		
		if (authUrl == null) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"null_registration_action_parameter", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "authUrl argument cannot be null");
		}

		if (jsaServiceName == null) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"null_registration_action_parameter", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "jsaServiceName argument cannot be null");
		}
	
		_logger.debug("Registration creation on %s with jsa service name %s", authUrl, jsaServiceName);

		return new RegistrationAction(httpClientSecurityProperties, authUrl, jsaServiceName, null, false, null, null);
	}

	
	/**
	 * Creates a RegistrationAction to update a registration object for an application to allow it to authenticate.
	 * 
	 * @param httpClientSecurityProperties - Used to customize the http client that will be used to update the registration.
	 * 
	 * If null is passed, then the http client will have default settings for its security configuration. 
	 *
	 * @param registrationUri - The uri of the registration object  (The "registration_client_uri")
	 * @param jsaServiceName - The servlet name of the service interceptor in the JSA runtime which will begin the authentication process on the runtime.
	 */
	public static RegistrationAction update(IHttpClientSecurityConfiguration httpClientSecurityProperties, String registrationUri,
			String jsaServiceName) throws AuthenticatorException {
		
		if (registrationUri == null) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"null_registration_action_parameter", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "registrationUri argument cannot be null");
		}

		if (jsaServiceName == null) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"null_registration_action_parameter", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "jsaServiceName argument cannot be null");
		}
		
		_logger.debug("Registration update of %s with jsa service name %s", registrationUri, jsaServiceName);
		return new RegistrationAction(httpClientSecurityProperties, null, jsaServiceName, registrationUri, false, null, null);
	}

	
	/**
	 * Creates a RegistrationAction to delete a registration object for an application representing its ability to authenticate
	 * on the JSA runtime.
	 * 
	 * @param httpClientSecurityProperties - Used to customize the http client that will be used to delete the registration.
	 * 
	 * If null is passed, then the http client will have default settings for its security configuration. 
	 *
	 * @param registrationUri - The uri of the registration object (The "registration_client_uri")
	 */
	public static RegistrationAction delete(IHttpClientSecurityConfiguration httpClientSecurityProperties, String registrationUri) throws AuthenticatorException {

		if (registrationUri == null) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"null_registration_action_parameter", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "registrationUri argument cannot be null");
		}
	
		_logger.debug("Registration delete of %s ", registrationUri);

		return new RegistrationAction(httpClientSecurityProperties, null, null, registrationUri, false, null, null);
	}

	
	/**
	 * Creates a RegistrationAction to obtain a registration object for an application which represents its ability to authenticate
	 * on the JSA runtime.
	 * 
	 * @param httpClientSecurityProperties - Used to customize the http client that will be used to obtain the registration.
	 * 
	 * If null is passed, then the http client will have default settings for its security configuration. 
	 *
	 * @param registrationUri - The uri of the registration object (The "registration_client_uri")
	 * @param jsaServiceName - The servlet name of the service interceptor in the JSA runtime which will begin the authentication process on the runtime.
	 */
	public static RegistrationAction get(IHttpClientSecurityConfiguration httpClientSecurityProperties, String registrationUri, String jsaServiceName) throws AuthenticatorException {

		if (registrationUri == null) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"null_registration_action_parameter", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "registrationUri argument cannot be null");
		}
	
		_logger.debug("Registration get of %s ", registrationUri);
		
		// jsaServiceName is not checked here and may be null. A non-null value makes
		// isUpdateAction() true as well, which is why isGetAction() is tested before create or
		// update.
		return new RegistrationAction(httpClientSecurityProperties, null, jsaServiceName, registrationUri, true, null, null);
	}

	/**
	 * Private constructor used by the static factory methods.
	 */
	private RegistrationAction(IHttpClientSecurityConfiguration httpClientSecurityProperties, String _authUrl, String _jsaServiceName,
			String _clientUri, boolean getOperation, String _jsonPropertyName, String _valueToMatch) throws AuthenticatorException {
		// Only authUrl is set before the client is built. The remaining final fields are assigned
		// after the service name is normalised.
		authUrl = _authUrl;
		
		HttpClientSecurityConfiguration httpClientSecurityPropertiesImpl;
		if (httpClientSecurityProperties == null) {
			httpClientSecurityPropertiesImpl = new HttpClientSecurityConfiguration();
		} else {
			// The cast requires the object returned by createHttpClientSecurityConfiguration().
			// Any other implementation fails with ClassCastException.
			httpClientSecurityPropertiesImpl = (HttpClientSecurityConfiguration) httpClientSecurityProperties;
		}
		
		httpClient = AuthenticatorHelper.createHttpClient(httpClientSecurityPropertiesImpl);
		
		String actualServiceName = _jsaServiceName;
		
		if (actualServiceName != null && !actualServiceName.isEmpty() && actualServiceName.charAt(0) == '/') {
			actualServiceName = actualServiceName.substring(1);
		}
		
		jsaServiceName = actualServiceName;
		clientUri = _clientUri;
		get = getOperation;
		jsonPropertyName = _jsonPropertyName;
		valueToMatch = _valueToMatch;
	}

	/**
	 * Update means both a service name and a registration uri are set. A get created with a
	 * service name also passes this test, so callers must rule out get first.
	 */
	private boolean isUpdateAction() {
		if (jsaServiceName != null && clientUri != null) {
			return true;
		}
		return false;
	}

	/**
	 * Create is the only mode with an authUrl and no registration uri; find is excluded by its
	 * property name.
	 */
	private boolean isCreateAction() {
		if (authUrl != null && clientUri == null && jsonPropertyName == null) {
			return true;
		}
		return false;
	}

	/**
	 * Delete has a registration uri but no service name. The !get check keeps a get created
	 * without a service name from counting as a delete.
	 */
	private boolean isDeleteAction() {
		if (clientUri != null && jsaServiceName == null && !get) {
			return true;
		}
		return false;
	}

	private boolean isGetAction() {
		return get;
	}
	
	/**
	 * Only find() supplies a property name, so this test alone identifies a find.
	 */
	private boolean isFindAction() {
		if (jsonPropertyName != null) {
			return true;
		}
		return false;
	}

	/**
	 * In a creation and update operation, sets the functional user id that will be associated with the application, and its client groups.
	 * Only valid for creation or update operations.
	 * 
	 * @param _functionalUserId (optional)
	 * @param _functionalUserGroupIds (optional)
	 * 
	 * @return this RegistrationAction
	 */
	public RegistrationAction setFunctionalUserId(String _functionalUserId, String[] _functionalUserGroupIds)
			throws AuthenticatorException {
		// Allowed for create and update only. The same guard protects every add/set modifier.
		if (isDeleteAction() || isGetAction() || isFindAction()) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"illegal_registration_delete_get_find_operation", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid operation for a deletion, get, or find action");
		}
		
		_logger.debug("Registration action sets functional user %s", _functionalUserId);

		functionalUserId = _functionalUserId;
		functionalUserGroupIds = _functionalUserGroupIds;

		return this;
	}

	/**
	 * Only valid on an update operation. Specifies that a previously set functional id should be
	 * deleted from the existing registration. (Existing groups are also removed.)
	 * 
	 */
	public RegistrationAction deleteFunctionalUserId() throws AuthenticatorException {
		// The delete flag also drops the existing group ids. Groups passed to setFunctionalUserId
		// are still sent.
		if (!isUpdateAction()) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"unexpected_registration_update_operation", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Operation only permitted for an update action");
		}
		
		_logger.debug("Registration action removes functional user");

		functionalUserIdDelete = true;
		return this;
	}
	
	/**
	 * In a creation and update operation, sets the client secret for Basic Authentication.
	 * Only valid for creation or update operations.
	 * 
	 * @param secret (optional)
	 * 
	 * @return this RegistrationAction
	 */
	public RegistrationAction setSecret(String secret) throws AuthenticatorException {
		if (isDeleteAction() || isGetAction() || isFindAction()) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"illegal_registration_delete_get_find_operation", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid operation for a deletion, get, or find action");
		}
		
		_logger.debug("Registration action sets secret");
		
		clientSecret = secret;
		return this;
	}

	/**
	 * Only a create may choose the client id. An update always keeps the id already on the
	 * registration.
	 */
	public RegistrationAction setClientId(String theClientId) throws AuthenticatorException {
		if (!isCreateAction()) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"unexpected_registration_create_operation", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Operation only permitted for a create action");
		}
		
		_logger.debug("Registration action sets secret");
		
		clientId = theClientId;
		return this;
	}

	/**
	 * Only valid on an update operation. Specifies that a previously set client secret should be
	 * deleted from the existing registration.
	 * 
	 * @return this RegistrationAction
	 */
	public RegistrationAction deleteSecret() throws AuthenticatorException {
		if (!isUpdateAction()) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"unexpected_registration_update_operation", HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Operation only permitted for an update action");
		}
		
		_logger.debug("Registration actions deletes secret");
		
		clientSecretDelete = true;
		return this;
	}
	
	
	/**
	 * In a creation and update operation, sets an optional name for the application.
	 * Only valid for creation or update operations.
	 * 
	 * @param _applicationName (optional)
	 * 
	 * @return this RegistrationAction
	 */
	public RegistrationAction setApplicationName(String _applicationName) throws AuthenticatorException {
		if (isDeleteAction() || isGetAction() || isFindAction()) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"illegal_registration_delete_get_find_operation", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid operation for a deletion, get, or find action");
		}
		
		_logger.debug("Registration action sets name %s", _applicationName);

		applicationName = _applicationName;
		return this;
	}

	/**
	 * Only valid on an update operation. Specifies that a previously set application name should be
	 * deleted from the existing registration.
	 * 
	 * @return this RegistrationAction
	 */
	public RegistrationAction deleteApplicationName() throws AuthenticatorException {
		if (!isUpdateAction()) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"unexpected_registration_update_operation", HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Operation only permitted for an update action");
		}
		
		_logger.debug("Registration action removes name");
		applicationNameDelete = true;
		return this;
	}

	/**
	 * Specifies a url prefix which can be used as the landing page when a
	 * user initiates an authentication request from this application. A trusted uri
	 * should begin with a scheme such as http:// or https://.
	 * 
	 * The registration creation operation requires the application to provide at
	 * least one trusted uri.
	 *
	 * @return this RegistrationAction 
	 */
	public RegistrationAction addTrustedUri(String trustedUri) throws AuthenticatorException {
		if (isDeleteAction() || isGetAction() || isFindAction()) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"illegal_registration_delete_get_find_operation", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid operation for a deletion, get, or find action");
		}
		
		if (trustedUri != null && !trustedUri.isEmpty()) {
			if (trustedUri.charAt(trustedUri.length()-1) != '/') {
				trustedUri = trustedUri + '/';
			}
			
			trustedUris.add(trustedUri);
		}
		
		_logger.debug("Registration action adds trusted url %s", trustedUri);
		return this;
	}

	/**
	 * Only valid on an update operation. Specifies that a previously set
	 * trusted uri should be deleted from the existing registration.
	 * 
	 * @return this RegistrationAction 
	 */
	public RegistrationAction deleteTrustedUri(String trustedUri) throws AuthenticatorException {
		if (!isUpdateAction()) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"unexpected_registration_update_operation", HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Operation only permitted for an update action");
		}
		
		// Normalised the same way as addTrustedUri so the value matches the stored form when
		// deletions are applied.
		if (trustedUri != null && !trustedUri.isEmpty()) {
			if (trustedUri.charAt(trustedUri.length()-1) != '/') {
				trustedUri = trustedUri + '/';
			}
			
			trustedUrisToBeDeleted.add(trustedUri);
		}
		
		_logger.debug("Registration action removes trusted url %s", trustedUri);
		return this;
	}

	/**
	 * Only valid on an update operation. Specifies that all previously set
	 * trusted uris should be deleted from the existing registration.
	 * 
	 * @return this RegistrationAction 
	 */
	public RegistrationAction deleteTrustedUris() throws AuthenticatorException {
		if (!isUpdateAction()) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"unexpected_registration_update_operation", HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Operation only permitted for an update action");
		}
		
		// "*" is a sentinel, not a uri. buildMetaData then skips merging the existing prefixes, so
		// only uris added on this action are sent.
		trustedUrisToBeDeleted.add("*");
		_logger.debug("Registration action removes all trusted urls");
		
		return this;
	}
	
	/**
	 * 
	 * Specifies a url which can be used as the landing page for logout.
	 * 
	 * @param logoutLandingUri - A landing uri used on logout.
	 * 
	 * @return this RegistrationAction 
	 */
	public RegistrationAction addLogoutLandingUri(String logoutLandingUri) throws AuthenticatorException {
		if (isDeleteAction() || isGetAction() || isFindAction()) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"illegal_registration_delete_get_find_operation", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid operation for a deletion, get, or find action");
		}
		
		// Unlike trusted uris, logout uris are stored exactly as given, with no trailing slash
		// added.
		if (logoutLandingUri != null && !logoutLandingUri.isEmpty()) {
			logoutLandingUris.add(logoutLandingUri);
		}
		
		_logger.debug("Registration action adds logout landing url %s", logoutLandingUri);
		
		return this;
	}

	/**
	 * Only valid on an update operation. Specifies that a previously added
	 * logout landing uri should be deleted from the existing registration.
	 * 
	 * @param logoutLandingUri - A landing uri used during logout.
	 *  
	 * @return this RegistrationAction 
	 */
	public RegistrationAction deleteLogoutLandingUri(String logoutLandingUri) throws AuthenticatorException {
		if (!isUpdateAction()) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"unexpected_registration_update_operation", HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Operation only permitted for an update action");
		}
		
		if (logoutLandingUri != null && !logoutLandingUri.isEmpty()) {
			logoutLandingUrisToBeDeleted.add(logoutLandingUri);
		}
		
		_logger.debug("Registration action removes logout landing url %s", logoutLandingUri);
	
		return this;
	}

	/**
	 * Only valid on an update operation. Specifies that all previously added
	 * logout landing uris should be deleted from the existing registration.
	 * 
	 * @return this RegistrationAction 
	 */
	public RegistrationAction deleteLogoutLandingUris() throws AuthenticatorException {
		if (!isUpdateAction()) {
			throw new AuthenticatorException(_messages.message("SSOSDK.ApplicationError"),"unexpected_registration_update_operation", HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Operation only permitted for an update action");
		}
		
		// Same "*" sentinel as deleteTrustedUris: none of the existing logout uris are carried
		// over.
		logoutLandingUrisToBeDeleted.add("*");
		
		_logger.debug("Registration action removes all logout landing urls");
		
		return this;
	}

	/**
	 * Sets the authorization header value. Normally this would start with
	 * something like "Bearer ". If the registration endpoint is protected by
	 * Basic authentication, then use the convenience method
	 * setBasicAuthorizationHeaderValue.
	 * 
	 * @param value
	 *            The header value to be used.
	 * 
	 * @return this RegistrationAction
	 */
	public RegistrationAction setAuthorizationHeaderValue(String value) {
		authorizationHeaderValue = value;
		
		_logger.debug("Registration action sets authorization header");
		
		return this;
	}

	/**
	 * Sets the authorization header value to Basic with the principle admin user
	 * id and its password.
	 * 
	 * @param adminUserId
	 *            The admin user id.
	 * @param adminPassword
	 *            The admin user's password.
	 * 
	 * @return this RegistrationAction
	 */
	public RegistrationAction setBasicAuthorizationHeaderValue(String adminUserId, String adminPassword) {
		// The credentials are encoded once here. Later calls to either setter replace the whole
		// header value.
		authorizationHeaderValue = "Basic " + AuthenticatorUtil.createEncodedBasicCredentials(adminUserId, adminPassword);
		
		_logger.debug("Registration action sets basic authorization header for user %s", adminUserId);
		
		return this;
	}

	/**
	 * Sets an ETag for use in delete or update operations. If no etag value is set,
	 * then no If-Match header is sent, so the operation is not checked for
	 * a concurrent update which could conflict with the intended update.
	 * Consulting the returned values after a registration create or update
	 * operation will provide the service's etag.
	 * 
	 * See also the ETAG_PARM parameter name into the JSONObject result of creates and updates. 
	 * 
	 * @param eTagVal the string to be used as the etag.
	 */
	public RegistrationAction setETag(String eTagVal) {
		// Only update and delete accept an etag. This guard throws IllegalArgumentException, not
		// AuthenticatorException.
		if (isCreateAction() || isGetAction() || isFindAction()) {
			throw new IllegalArgumentException("Invalid operation for a registration creation and registration get operation");
		}
		
		eTag = eTagVal;
		
		_logger.debug("Registration action sets etag to %s", eTagVal);
		
		return this;
	}

	/**
	 * Executes a registration action. The behavior will depend on the
	 * constructor factory used to create this RegistrationAction. The modifiers
	 * will control what details are filled in or deleted from the authorization
	 * server registration.
	 * 
	 * @return a JSONObject containing parameters returned from the registration
	 *         process. In some registration calls, the properties of the
	 *         JSONObject may be null.
	 * 
	 *         The contents of the JSONObject depend on whether the registration
	 *         operation was a create, update, find, get or delete:
	 * 
	 * The following properties will be returned from a creation or update operation:
	 * 
	 * <br>- CLIENT_ID_PARM - The client id to be used when authenticating
	 * with this registration information. <br>- CLIENT_SECRET_PARM - The client
	 * secret - if any - to be used when authenticating this registration. <br>-
	 * REGISTRATION_CLIENT_URI_PARM - The uri that can be used to view, update
	 * or delete this registration later. <br>- etag - An optional etag relevant
	 * only to creation, delete and update operations.
	 * 
	 * The following properties will be returned from a get operation:
	 * 
	 * <br>POST_LOGOUT_REDIRECT_URIS_PARM - A JSONArray of urls which represent
	 * the list of logout landing urls allowed by the registration service for
	 * the JSA runtime. <br>- REGISTRATION_CLIENT_URI_PARM - The uri of the registration object.
	 * <br>- CLIENT_ID_PARM - The client id. <br>- CLIENT_SECRET_PARM - The client secret, if any.
	 * <br>- CLIENT_NAME_PARM - The name given to this registration. <br>-
	 * FUNCTIONAL_USER_ID_PARM - The name of the functional user, if one was
	 * specified in the registration. <br>- FUNCTIONAL_GROUP_IDS_PARM - A
	 * JSONArray of the group ids, if any, associated with the functional user.
	 * <br>- TRUSTED_URI_PREFIXES_PARM - A JSONArray of the trusted uris known
	 * to the authorization server registration object. <br>- etag - An optional
	 * etag relevant only to creation, delete and update operations.
	 * 
	 * The following properties will be returned from a find operation:
	 * 
	 * <br>RESULT_PARM - An array of registration_client_uri. Each
	 * registration_client_uri represents an application (and its JSA runtime)
	 * matching on the find parameter.
	 * 
	 * A delete operation returns an empty JSONObject. In general though, the
	 * contents of the JSONObject could be null.
	 * 
	 * @throws AuthenticatorException
	 */
	public JSONObject execute() throws AuthenticatorException, RegistrationException {
		// Action path determined by factory
		if (isFindAction()) {
			// The order matters. Find and get are tested first because a get may also satisfy
			// isUpdateAction(), and delete must be separated before falling through to create or
			// update.
			return findRegistration();
		}
		else if (isGetAction()) {
			return getRegistration();
		}

		// Delete, otherwise create or update.
		if (isDeleteAction()) {
			return deleteRegistration();
		} else {
			return createOrUpdateRegistration();
		}
	}

	/**
	 * Maps the statuses callers can act on to RegistrationException. Other statuses of 400 and
	 * above become a 502 AuthenticatorException. Statuses below 300 return normally, and each
	 * handler then checks for the success code it expects.
	 */
	private void checkForErrors(HttpResponse response) throws AuthenticatorException,RegistrationException {
		int status = response.getStatusLine().getStatusCode();
		if (status == HttpServletResponse.SC_UNAUTHORIZED) {
			throw new RegistrationException("The client registration rest call rejected the provided authorization or credentials", "_registration_unauthorized", status);
		} else if (status == HttpServletResponse.SC_FORBIDDEN) {
			throw new RegistrationException(
					"The client registration rest call recognized the provided authorization or credentials, but determined they have insufficient authority to execute the operation",
					"_registration_forbidden", status);
		} else if (status == HttpServletResponse.SC_NOT_FOUND) {
			throw new RegistrationException(
					"The client registration rest call attempted to reach a resource (e.g. client registration uri) which does not exist on the authorization server",
					"_registration_notfound", status);
		} else if (status == HttpServletResponse.SC_PRECONDITION_FAILED) {
			throw new RegistrationException("There was a concurrent update conflict attempting to perform an update or delete operation on a given client registration",
					"_registration_precoditionfailed", status);
		} else if (status >= 300 && status < 400) {
			// A redirect is treated as rejected authorization
			throw new RegistrationException("The client registration rest call rejected the provided authorization or credentials", "_registration_unauthorized", HttpServletResponse.SC_UNAUTHORIZED);
		} else if (status >= 400) {
			throwUnexpectedResponseTypeError(response, "unexpected_registration_endpoint_response");
		}
	}

	/**
	 * Always throws. A JSON body is read only when Content-Type starts with application/json. 502
	 * is reported because the failure came from the authorization server's response.
	 */
	private void throwUnexpectedResponseTypeError(HttpResponse response, String errorCode) throws AuthenticatorException {

		Header contentTypeHeader = response.getFirstHeader("Content-Type");
		String developerMessage = null;
		if (contentTypeHeader != null && contentTypeHeader.getValue().startsWith("application/json")) {
			JSONObject jsonObject;
			try {
				jsonObject = JSONEntity.getJSONObject(response);
			} catch (IOException e) {
				IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException");

				throw new AuthenticatorException(msg, "_http_client_io_exception", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			}
			if (jsonObject != null) {
				String _errorCode = (String) jsonObject.get("error");
				String _errorDescription = (String) jsonObject.get("error_description");

				developerMessage = String.format("Status: %s, ErrorCode: %s, ErrorDescription: %s", response.getStatusLine().getStatusCode(), _errorCode, _errorDescription);
			} else {
				developerMessage = String.format("Status: %s,  ContentType: %s, No Json body", response.getStatusLine().getStatusCode(), contentTypeHeader.getValue());
			}
		} else if (contentTypeHeader != null) {
			developerMessage = String.format("Status: %s, ContentType: %s", response.getStatusLine().getStatusCode(), contentTypeHeader.getValue());
		} else {
			developerMessage = String.format("Status: %s, No ContentType", response.getStatusLine().getStatusCode());
		}

		IMessage msg = _messages.message("SSOSDK.AuthorizationServerError");

		throw new AuthenticatorException(msg, errorCode, HttpServletResponse.SC_BAD_GATEWAY, developerMessage);
	}

	private JSONObject deleteRegistration() throws AuthenticatorException, RegistrationException {
		// Check the client uri
		checkUri(clientUri);

		// Any status that passes checkForErrors counts as success, and the result is an empty
		// object.
		HttpRequest request = new HttpDelete(clientUri);
		setRequestHeaders(request, false);

		JSONObject result = makeRequest(request, new ResponseHandler<JSONObject>() {

			@Override
			public JSONObject handleResponse(HttpResponse response) throws AuthenticatorException, RegistrationException {
				checkForErrors(response);
				return new JSONObject();
			}
		});
		
		_logger.debug("Registration action deleted registration");
		
		return result;
	}

	/**
	 * GET requests (find and get) never carry If-Match, even when an etag was set.
	 */
	private void setRequestHeaders(HttpRequest request, boolean getOperation) {
		if (authorizationHeaderValue != null && !authorizationHeaderValue.isEmpty()) {
			request.setHeader("Authorization", authorizationHeaderValue);
		}

		if (!getOperation && eTag != null && !eTag.isEmpty()) {
			// ETag values are quoted strings, so the stored unquoted value is wrapped again. For
			// example, abc is sent as If-Match: "abc".
			request.setHeader("If-Match", "\"" + eTag + "\"");
		}

		request.setHeader("Accept", "application/json");
	}

	/**
	 * Strips the surrounding quotes so the value can be passed straight back to setETag, which
	 * adds them again. For example, the header "abc" gives abc. A missing header still stores the
	 * key, with a null value.
	 */
	private void setEtagOnJson(JSONObject jsonObject, HttpResponse response) {
		Header etagHeader = response.getFirstHeader("ETag");
		if (etagHeader != null) {
			String etagValue = etagHeader.getValue();
			if (etagValue.charAt(0) == '"') {
				etagValue = etagValue.substring(1, etagValue.length() - 1);
			}
			jsonObject.put(ETAG_PARM, etagValue);
		} else {
			jsonObject.put(ETAG_PARM, null);
		}
	}

	/*
	 * Returns a copy of the json for tracing, with any client secret blanked out.
	 */
	private static JSONObject blankSecretForTrace(JSONObject json) {
		// Copies the object so the caller's result keeps the real secret and only the trace shows
		// the placeholder.
		JSONObject jsonForDebug = new JSONObject();
		jsonForDebug.putAll(json);
		if (jsonForDebug.get(CLIENT_SECRET_PARM) != null) {
			jsonForDebug.put(CLIENT_SECRET_PARM, "BLANKED_FOR_TRACE");
		}
		return jsonForDebug;
	}

	private ClientMetadata readClientMetadataResponse(HttpResponse response) throws AuthenticatorException {
		JSONObject jsonObject = readJSONResponse(response);
		return new ClientMetadata(jsonObject);
	}

	private JSONObject readJSONResponse(HttpResponse response) throws AuthenticatorException {
		try {
			InputStream is = response.getEntity().getContent();

			// The body is always decoded as UTF-8, whatever charset the response declares.
			return JSONObject.parse(new InputStreamReader(is, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Should not happen since UTF8 is specified
			throw new RuntimeException(e);
		} catch (IOException e) {
			IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException");

			throw new AuthenticatorException(msg, "_http_client_io_exception", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
	}

	private JSONObject findRegistration() throws AuthenticatorException, RegistrationException {
		String registrationEndpoint = obtainClientRegistrationEndpoint();
		
		HttpGet request = new HttpGet(registrationEndpoint);
		setRequestHeaders(request, true);

		// The result always contains RESULT_PARM. It holds an empty array when nothing matches or
		// the status is a success other than 200.
		return makeRequest(request, new ResponseHandler<JSONObject>() {
			/*
			 * Locates objects in a JSON hierarchy which have a named property
			 * with a value which matches the valueToMatch parameter. For each
			 * match it adds to a List.
			 */
			
			private void findJSONObjectWithPropertyMatch(JSONArray jsonArray, List<JSONObject> accumulator) {
				@SuppressWarnings("rawtypes")
				Iterator iterator = jsonArray.iterator();
				while (iterator.hasNext()) {
					Object element = iterator.next();
					if (element instanceof JSONObject) {
						findJSONObjectWithPropertyMatch((JSONObject)element, accumulator);
					}
					else if (element instanceof JSONArray) {
						findJSONObjectWithPropertyMatch((JSONArray)element, accumulator);
					}
				}
			}

			private boolean compareModuloTrailingSlash(Object element1, Object element2) {
				if (element1 instanceof String && element2 instanceof String) {
					String element1WithoutTrailingSlash = (String)element1;
					if (element1WithoutTrailingSlash.endsWith("/")) {
						element1WithoutTrailingSlash = element1WithoutTrailingSlash.substring(0, element1WithoutTrailingSlash.length()-1);
					}
					String element2WithoutTrailingSlash = (String)element2;
					if (element2WithoutTrailingSlash.endsWith("/")) {
						element2WithoutTrailingSlash = element2WithoutTrailingSlash.substring(0, element2WithoutTrailingSlash.length()-1);
					}
					return element1WithoutTrailingSlash.equals(element2WithoutTrailingSlash);
				}
				else {
					return element1.equals(element2);
				}
			}
			
			private void findJSONObjectWithPropertyMatch(JSONObject jsonObject,
					List<JSONObject> accumulator) {
				// An object that has the property is either matched or not, and its children are
				// not searched. Only objects without the property are descended into.
				Object value = jsonObject.get(jsonPropertyName);
				if (value == null) {
					// There could be more to our pattern below in a nested aggregate
					for (Object entry : jsonObject.entrySet()) {
						Map.Entry<Object,Object> mapEntry = (Map.Entry<Object,Object>)entry;
						Object nestedValue = mapEntry.getValue();
						if (nestedValue instanceof JSONObject) {
							findJSONObjectWithPropertyMatch((JSONObject)nestedValue, accumulator);
						}
						else if (nestedValue instanceof JSONArray) {
							findJSONObjectWithPropertyMatch((JSONArray)nestedValue, accumulator);
						}
					}
				}
				else {
					// the value stored in a property could be an array or just
					// an object
					if (value instanceof JSONArray) {
						JSONArray jsonArray = (JSONArray)value;
						Iterator iterator = jsonArray.iterator();
						while (iterator.hasNext()) {
							Object element = iterator.next();
							// An array property adds the object once, at the first matching
							// element.
							if (compareModuloTrailingSlash(valueToMatch, element)) {
								accumulator.add(jsonObject);
								return;
							}
						}
					}
					else if (compareModuloTrailingSlash(valueToMatch, value)) {
						accumulator.add(jsonObject);
					}
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public JSONObject handleResponse(HttpResponse response) throws AuthenticatorException, RegistrationException {
				int status = response.getStatusLine().getStatusCode();

				checkForErrors(response);

				JSONObject _result = new JSONObject();
				
				JSONArray resultArray = new JSONArray();
				_result.put(RESULT_PARM, resultArray);
				
				if (status == HttpServletResponse.SC_OK) {
					JSONObject jsonObject = readJSONResponse(response);
					List<JSONObject> accumulator = new ArrayList<JSONObject>();
					findJSONObjectWithPropertyMatch(jsonObject, accumulator );
					
					Iterator<JSONObject> iterator = accumulator.iterator();
					while (iterator.hasNext()) {
						JSONObject matchedJSONObject = iterator.next();
						// Matches with no registration_client_uri are left out of the result.
						Object matchingClientUri = matchedJSONObject.get(REGISTRATION_CLIENT_URI_PARM);
						if (matchingClientUri != null) {
							resultArray.add(matchingClientUri);
						}
					}
				}

				return _result;
			}
		});
	}
	
	private JSONObject getRegistration() throws AuthenticatorException, RegistrationException {
		// The registration uri is not validated here. A malformed uri fails when the request is
		// built or sent.
		HttpGet request = new HttpGet(clientUri);
		setRequestHeaders(request, true);

		return makeRequest(request, new ResponseHandler<JSONObject>() {

			@SuppressWarnings("unchecked")
			@Override
			public JSONObject handleResponse(HttpResponse response) throws AuthenticatorException, RegistrationException {
				int status = response.getStatusLine().getStatusCode();

				checkForErrors(response);

				JSONObject _result = new JSONObject();

				// A success status other than 200 returns an empty object.
				if (status == HttpServletResponse.SC_OK) {
					ClientMetadata incomingMetaData = readClientMetadataResponse(response);
					_result.put(CLIENT_ID_PARM, incomingMetaData.getId());
					_result.put(REGISTRATION_CLIENT_URI_PARM, incomingMetaData.getRegistrationUri());
					_result.put(CLIENT_SECRET_PARM, incomingMetaData.getSecret());
					_result.put(CLIENT_NAME_PARM, incomingMetaData.getName());
					_result.put(TRUSTED_URI_PREFIXES_PARM, incomingMetaData.getTrustedUriPrefixes());
					_result.put(POST_LOGOUT_REDIRECT_URIS_PARM, incomingMetaData.getPostLogoutUris());
					_result.put(FUNCTIONAL_USER_ID_PARM, incomingMetaData.getFunctionalUserId());
					_result.put(FUNCTIONAL_GROUP_IDS_PARM, incomingMetaData.getFunctionalGroupIds());
					setEtagOnJson(_result, response);
				}

				_logger.debug("Registration get action obtained json:/n %s", blankSecretForTrace(_result));

				return _result;
			}
		});
	}

	private JSONObject createOrUpdateRegistration() throws AuthenticatorException, RegistrationException {
		// An update PUTs to the registration uri. A create discovers the registration endpoint
		// from authUrl and POSTs to it.
		boolean update = isUpdateAction();
		HttpRequest request;
		if (update) {
			request = new HttpPut(clientUri);
		} else {
			String registrationEndpoint = obtainClientRegistrationEndpoint();
			if (registrationEndpoint == null) {
				throw new RegistrationException(
						"The registration end point could not be found via discovery, possibly because the auth server url is wrong.",
						"_registration_notfound", HttpServletResponse.SC_NOT_FOUND);
			}
			
			_logger.debug("Registration create action finds the following AS client registration uri: %s", registrationEndpoint);

			request = new HttpPost(registrationEndpoint);
		}

		// For an update this first makes a separate GET of the current registration, so an update
		// costs two requests.
		final JSONObject outgoingMetaData = buildMetaData(update);

		setRequestHeaders(request, false);

		HttpEntity entity = new StringEntity(outgoingMetaData.toString(), ContentType.APPLICATION_JSON);
		((HttpEntityEnclosingRequest) request).setEntity(entity);

		return makeRequest(request, new ResponseHandler<JSONObject>() {

			@SuppressWarnings("unchecked")
			@Override
			public JSONObject handleResponse(HttpResponse response) throws AuthenticatorException, RegistrationException {
				int status = response.getStatusLine().getStatusCode();

				checkForErrors(response);

				JSONObject _result = new JSONObject();
				if (status == HttpServletResponse.SC_CREATED || status == HttpServletResponse.SC_OK) {
					ClientMetadata incomingMetaData = readClientMetadataResponse(response);
					_result.put(CLIENT_ID_PARM, incomingMetaData.getId());
					// The secret that was sent, whether new or carried over, takes precedence. The
					// server-issued secret is used only when none was sent.
					String secret = (String)outgoingMetaData.get(CLIENT_SECRET_PARM);
					if (secret == null) {
						secret = incomingMetaData.getSecret();
					}
					_result.put(CLIENT_SECRET_PARM, secret);
					_result.put(REGISTRATION_CLIENT_URI_PARM, incomingMetaData.getRegistrationUri());
					setEtagOnJson(_result, response);
				}

				if (update) {
					_logger.debug("Registration update action obtained json:/n %s", blankSecretForTrace(_result));
				}
				else {
					_logger.debug("Registration create action obtained json:/n %s", blankSecretForTrace(_result));
				}

				return _result;
			}
		});
	}

	private JSONObject buildMetaData(boolean update) throws RegistrationException, AuthenticatorException {
		ClientMetadata.Builder metaDataBuilder = new ClientMetadata.Builder();

		// Every create or update sends this fixed set of types, grants and scopes, replacing
		// whatever the registration had before.
		metaDataBuilder.setAppType("web").setAuthMethod("client_secret_basic").addResponseType("code")
				.addResponseType("token").addResponseType("id_token token").addGrantType("authorization_code")
				.addGrantType("client_credentials").addGrantType("implicit").addGrantType("refresh_token")
				.addGrantType("urn:ietf:params:oauth:grant-type:jwt-bearer").setSubjectType("public")
				.setScope("openid profile email general").setPreauthorizedScope("openid profile email general").setPreauthorizedEndSession(true)
				.canIntrospect(true);

		JSONObject oldProperties = null;
		if (update) {
			// The current registration is read so that fields not changed on this action are
			// carried into the PUT body.
			oldProperties = getRegistration();
		}
		else {
			oldProperties = new JSONObject();
		}

		if (update) {
			// An update always reuses the existing client id.
			metaDataBuilder.setClientId((String)oldProperties.get(CLIENT_ID_PARM));
		}
		else if (clientId != null && !clientId.isEmpty()) {
			metaDataBuilder.setClientId(clientId);
		}
		
		// Precedence for each field is: a non-empty new value, then the delete flag, then the
		// existing value. An empty string counts as not set, so it cannot clear a field.
		if (clientSecret != null && !clientSecret.isEmpty()) {
			metaDataBuilder.setClientSecret(clientSecret);
		} else if (!clientSecretDelete && oldProperties.get(CLIENT_SECRET_PARM) != null) {
			metaDataBuilder.setClientSecret((String) oldProperties.get(CLIENT_SECRET_PARM));
		}
		

		if (applicationName != null && !applicationName.isEmpty()) {
			metaDataBuilder.setName(applicationName);
		} else if (!applicationNameDelete && oldProperties.get(CLIENT_NAME_PARM) != null) {
			metaDataBuilder.setName((String) oldProperties.get(CLIENT_NAME_PARM));
		}
		
		if (functionalUserId != null && !functionalUserId.isEmpty()) {
			metaDataBuilder.setUserId(functionalUserId);
		} else if (!functionalUserIdDelete && oldProperties.get(FUNCTIONAL_USER_ID_PARM) != null) {
			metaDataBuilder.setUserId((String) oldProperties.get(FUNCTIONAL_USER_ID_PARM));
		}

		if (functionalUserGroupIds != null && functionalUserGroupIds.length > 0) {
			for (String functionalUserGroupId : functionalUserGroupIds) {
				metaDataBuilder.addGroupId(functionalUserGroupId);
			}
		} else if (!functionalUserIdDelete && oldProperties.get(FUNCTIONAL_GROUP_IDS_PARM) != null) {
			metaDataBuilder.addGroupIds((JSONArray) oldProperties.get(FUNCTIONAL_GROUP_IDS_PARM));
		}

		// Only a create needs a trusted uri. An update with none just keeps or removes existing
		// ones.
		if (trustedUris.isEmpty() && !update) {
			throw new RegistrationException("Applications are required to provide at least one trusted uri when they register their registration",
					"_registration_badrequest", HttpServletResponse.SC_BAD_REQUEST);
		}

		// Existing prefixes are merged back only when "*" was not requested.
		if (update && !trustedUrisToBeDeleted.contains("*")) {
			// Collect the aliases in a separate set so the set being iterated
			// is not modified.
			Set<String> additionalTrustedUrisToBeDelete = new HashSet<String>();
			Iterator<String> iterator = trustedUrisToBeDeleted.iterator();
			while (iterator.hasNext()) {
				String trustedUriToBeDeleted = iterator.next();
				// Check that the url is structured sanely. This will also
				// return the host name for further processing.
				String hostName = checkUri(trustedUriToBeDeleted);
				// Also delete the localhost and loopback aliases of the uri.
				if (!hostName.toLowerCase().equals(LOCALHOST)) {
					String newTrustedUriToBeDeleted = trustedUriToBeDeleted.replaceFirst(hostName, LOCALHOST);
					additionalTrustedUrisToBeDelete.add(newTrustedUriToBeDeleted);
				}
				if (!hostName.toLowerCase().equals(IP4LOOPBACK)) {
					String newTrustedUriToBeDeleted = trustedUriToBeDeleted.replaceFirst(hostName, IP4LOOPBACK);
					additionalTrustedUrisToBeDelete.add(newTrustedUriToBeDeleted);
				}
			}
			
			// The aliases are collected in a separate set because adding to a HashSet while
			// iterating it throws ConcurrentModificationException.
			trustedUrisToBeDeleted.addAll(additionalTrustedUrisToBeDelete);
			
			JSONArray listOfTrustedUriPrefixes = (JSONArray) oldProperties.get(TRUSTED_URI_PREFIXES_PARM);
			Iterator previouslyTrustedUrisIterator = listOfTrustedUriPrefixes.iterator();
			while (previouslyTrustedUrisIterator.hasNext()) {
				String previouslyTrustedUri = (String) previouslyTrustedUrisIterator.next();
				if (!trustedUrisToBeDeleted.contains(previouslyTrustedUri)) {
					trustedUris.add(previouslyTrustedUri);
				}
			}
		}

		// Also register the localhost and loopback aliases of each trusted uri.
		
		Set<String> additionalTrustedUris = new HashSet<String>();
		Iterator<String> trustedUrisIterator = trustedUris.iterator();
		while (trustedUrisIterator.hasNext()) {
			String trustedUri = trustedUrisIterator.next();
			// Check that the url is structured sanely. This will also
			// return the host name for further processing.
			String hostName = checkUri(trustedUri);
			if (!hostName.toLowerCase().equals(LOCALHOST)) {
				String newTrustedUri = trustedUri.replaceFirst(hostName, LOCALHOST);
				additionalTrustedUris.add(newTrustedUri);
			}
			if (!hostName.equals(IP4LOOPBACK)) {
				String newTrustedUri = trustedUri.replaceFirst(hostName, IP4LOOPBACK);
				additionalTrustedUris.add(newTrustedUri);
			}
		}
		trustedUris.addAll(additionalTrustedUris);
		
		trustedUrisIterator = trustedUris.iterator();
		while (trustedUrisIterator.hasNext()) {
			String trustedUri = trustedUrisIterator.next();
			
			if (trustedUri.contains(DEFAULT_HTTPS_PORT_443)) {
				// Register the form with the default port elided.
				String newHttpsTrustedUri = trustedUri.replaceFirst(DEFAULT_HTTPS_PORT_443, "/");
				
				metaDataBuilder.addTrustedUri(newHttpsTrustedUri);
				metaDataBuilder.addRedirectUri(newHttpsTrustedUri + jsaServiceName);
				metaDataBuilder.addRedirectUri(newHttpsTrustedUri + jsaServiceName + '?' + "confirm" + '=' + "true");

			} else if (trustedUri.contains(DEFAULT_HTTP_PORT_80)) {
				String newHttpTrustedUri = trustedUri.replaceFirst(DEFAULT_HTTP_PORT_80, "/");
				metaDataBuilder.addTrustedUri(newHttpTrustedUri);
				metaDataBuilder.addRedirectUri(newHttpTrustedUri + jsaServiceName);
				metaDataBuilder.addRedirectUri(newHttpTrustedUri + jsaServiceName + '?' + "confirm" + '=' + "true");
			} else {
				metaDataBuilder.addTrustedUri(trustedUri);
				metaDataBuilder.addRedirectUri(trustedUri + jsaServiceName);
				metaDataBuilder.addRedirectUri(trustedUri + jsaServiceName + '?' + "confirm" + '=' + "true");
			}
		}

		// Logout landing pages.
		if (update) {
			if (!logoutLandingUrisToBeDeleted.contains("*")) {
				Iterator<String> iterator = logoutLandingUrisToBeDeleted.iterator(); 
				Set<String> additionalLogoutLandingUrisToBeDeleted = new HashSet<String>();
				while (iterator.hasNext()) {
					String logoutLandingUriToBeDeleted = iterator.next();
					// Check that the url is structured sanely. This will also
					// return the host name for further processing.
					String hostName = checkUri(logoutLandingUriToBeDeleted);
					// Also delete the localhost and loopback aliases of the uri.
					if (!hostName.toLowerCase().equals(LOCALHOST)) {
						String newAdditionalLogoutLandingUriToBeDeleted = logoutLandingUriToBeDeleted.replaceFirst(hostName, LOCALHOST);
						additionalLogoutLandingUrisToBeDeleted.add(newAdditionalLogoutLandingUriToBeDeleted);
					}
					if (!hostName.toLowerCase().equals(IP4LOOPBACK)) {
						String newAdditionalLogoutLandingUriToBeDeleted = logoutLandingUriToBeDeleted.replaceFirst(hostName, IP4LOOPBACK);
						additionalLogoutLandingUrisToBeDeleted.add(newAdditionalLogoutLandingUriToBeDeleted);
					}
				}
				
				logoutLandingUrisToBeDeleted.addAll(additionalLogoutLandingUrisToBeDeleted);
				
				// Existing logout uris not marked for deletion are merged into the outgoing set.
				JSONArray listOfPostLogoutUris = (JSONArray) oldProperties.get(POST_LOGOUT_REDIRECT_URIS_PARM);
				Iterator postLogoutUrisIterator = listOfPostLogoutUris.iterator();
				while (postLogoutUrisIterator.hasNext()) {
					String previousPostLogoutUri = (String) postLogoutUrisIterator.next();
					if (!logoutLandingUrisToBeDeleted.contains(previousPostLogoutUri)) {
						logoutLandingUris.add(previousPostLogoutUri);
					}
				}
			}
		}
	
		// Also register the localhost and loopback aliases of each logout landing uri.
		
		Set<String> additionalLogoutLandingUris = new HashSet<String>();
		Iterator<String> iterator = logoutLandingUris.iterator();
		while (iterator.hasNext()) {
			String logoutLandingUri = iterator.next();
			// Check that the url is structured sanely. This will also
			// return the host name for further processing.
			String hostName = checkUri(logoutLandingUri);
			if (!hostName.toLowerCase().equals(LOCALHOST)) {
				String newlogoutLandingUri = logoutLandingUri.replaceFirst(hostName, LOCALHOST);
				additionalLogoutLandingUris.add(newlogoutLandingUri);
			}
			if (!hostName.equals(IP4LOOPBACK)) {
				String newlogoutLandingUri = logoutLandingUri.replaceFirst(hostName, IP4LOOPBACK);
				additionalLogoutLandingUris.add(newlogoutLandingUri);
			}
		}
		logoutLandingUris.addAll(additionalLogoutLandingUris);
		
		iterator = logoutLandingUris.iterator();
		while (iterator.hasNext()) {
			String logoutLandingUri = iterator.next();
			// Unlike trusted uris, the uri is registered as given. When it contains a default
			// port, the form without the port is added as well.
			metaDataBuilder.addLogoutUri(logoutLandingUri); 
			
			if (logoutLandingUri.contains(DEFAULT_HTTPS_PORT_443)) {
				// Register the form with the default port elided as well.
				String newLogoutTrustedUri = logoutLandingUri.replaceFirst(DEFAULT_HTTPS_PORT_443, "/");
				metaDataBuilder.addLogoutUri(newLogoutTrustedUri);

			} else if (logoutLandingUri.contains(DEFAULT_HTTP_PORT_80)) {
				String newLogoutTrustedUri = logoutLandingUri.replaceFirst(DEFAULT_HTTP_PORT_80, "/");
				metaDataBuilder.addLogoutUri(newLogoutTrustedUri);
			} 
		}

		JSONObject result = metaDataBuilder.build();
		
		// The traced copy is built only when debug is on, and only the copy has the secret
		// replaced.
		if (_logger.isDebugEnabled()) {
			// Don't trace the secret.
			ClientMetadata outgoing = new ClientMetadata(result);
			@SuppressWarnings("rawtypes")
			Map resultForDebug = (Map)result.clone();
			if (outgoing.getSecret() != null) {
				resultForDebug.put(CLIENT_SECRET_PARM, "BLANKED_FOR_TRACE");
			}
			
			JSONObject jsonForDebug = new JSONObject();
			jsonForDebug.putAll(resultForDebug);
			
			_logger.debug("Registration action outgoing json is :/n %s", jsonForDebug);
		}
		return result;
	}

	/*
	 * Checks that the url is valid. Returns the host name from the url for callers to  process if necessary (e.g. to manipulate for aliases)
	 */
	private String checkUri(String uri) throws RegistrationException {
		// Returns the host so callers can build the localhost and loopback aliases. A relative uri
		// or a syntax error becomes a 400 RegistrationException.
		try {
			URI uriAsURI = new URI(uri);
			boolean isAbsolute = uriAsURI.isAbsolute();
			if (!isAbsolute) {
				String devMessage = String.format("The client registration process attempted to record a uri '%s' which is not absolute", uri);
				throw new RegistrationException(devMessage, "_registration_badrequest", HttpServletResponse.SC_BAD_REQUEST);
			}
			return uriAsURI.getHost();
		} catch (URISyntaxException e) {
			String devMessage = String.format("The client registration process attempted to record a uri '%s' which is not syntactically valid", uri);
			throw new RegistrationException(devMessage, "_registration_badrequest", HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	private String obtainClientRegistrationEndpoint() throws AuthenticatorException, RegistrationException {
		URI discoveryUrl;
		try {
			discoveryUrl = new URI(authUrl + "/.well-known/openid-configuration");
		} catch (URISyntaxException e) {
			String developerMessage = String.format("The authorization discovery url \"%s\" has syntactic problems", authUrl + "/.well-known/openid-configuration");

			throw new RegistrationException(developerMessage, "_registration_badrequest", HttpServletResponse.SC_BAD_REQUEST);
		}

		// A one-element array lets the anonymous handler pass the failure message out, since a
		// captured local variable cannot be reassigned.
		final String[] devMessage = new String[1];
		String clientRegistrationEndPoint = makeRequest(new HttpGet(discoveryUrl), new ResponseHandler<String>() {
			@Override
			public String handleResponse(HttpResponse response) throws AuthenticatorException {
				int status = response.getStatusLine().getStatusCode();
				if (status == HttpServletResponse.SC_OK) {
					JSONObject jsonObject = readJSONResponse(response);
					return (String) jsonObject.get("registration_endpoint");
				} else {
					devMessage[0] = String.format("There was a problem obtaining the registration end point on the auth server with url %s. The status code was %s.", authUrl, status);
					return null;
				}
			}
		});

		// A non-200 discovery response, or a document without registration_endpoint, ends here as
		// a 404 RegistrationException.
		if (clientRegistrationEndPoint == null) {
			// The discovery document didn't provide a registration endpoint.
			throw new RegistrationException(devMessage[0], "_registration_notfound", HttpServletResponse.SC_NOT_FOUND);
		}

		return clientRegistrationEndPoint;
	}

	/**
	 * Sends one request and hands the open response to the handler. The handler must read the body
	 * inside handleResponse, because the finally block closes the response afterwards. Transport
	 * failures are reported as 500 AuthenticatorException.
	 */
	private <T> T makeRequest(HttpRequest uriRequest, ResponseHandler<T> responseHandler) throws AuthenticatorException, RegistrationException {
		HttpResponse response = null;
		try {
			HttpClientContext context = HttpClientContext.create();

			// Create a CookieStore for the request.
			context.setCookieStore(new BasicCookieStore());

			response = httpClient.execute((HttpUriRequest) uriRequest, context);

			return responseHandler.handleResponse(response);
		} catch (ClientProtocolException e) {
			IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException");

			throw new AuthenticatorException(msg, "_http_client_protocol_exception", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		} catch (IOException e) {
			IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException");

			throw new AuthenticatorException(msg, "_http_client_io_exception", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		} finally {
			if (response instanceof CloseableHttpResponse) {
				HttpClientUtils.closeQuietly((CloseableHttpResponse) response);
			} else {
				HttpClientUtils.closeQuietly(response);
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		if (isCreateAction()) {
			sb.append("CREATE:\n");
		}
		else if (isDeleteAction()) {
			sb.append("DELETE:\n");
		}
		else if (isGetAction()) {
			sb.append("GET:\n");
		}
		else if (isUpdateAction()) {
			sb.append("UPDATE:\n");
		}
		else if (isFindAction()) {
			sb.append("FIND:\n");
		}
		sb.append("  applicationName: ");
		sb.append(applicationName);
		sb.append("\n");
		sb.append("  authorizationHeadervalue: ");
		sb.append(authorizationHeaderValue == null ? null : "****");
		sb.append("\n");
		sb.append("  authUrl: ");
		sb.append(authUrl);
		sb.append("\n");
		sb.append("  clientId: ");
		sb.append(clientId);
		sb.append("\n");
		sb.append("  clientSecret: ");
		sb.append(clientSecret == null ? null : "****");
		sb.append("\n");
		sb.append("  clientUri: ");
		sb.append(clientUri);
		sb.append("\n");
		sb.append("  eTag: ");
		sb.append(eTag);
		sb.append("\n");
		sb.append("  functionalUserId: ");
		sb.append(functionalUserId);
		sb.append("\n");
		sb.append("  functionalGroupIds: ");
		sb.append(functionalUserGroupIds == null ? null : Arrays.asList(functionalUserGroupIds));
		sb.append("\n");
		sb.append("  jsaServiceName: ");
		sb.append(jsaServiceName);
		sb.append("\n");
		sb.append("  logoutLandingUris: ");
		sb.append(logoutLandingUris);
		sb.append("\n");
		sb.append("  trustedUris: ");
		sb.append(trustedUris);
		sb.append("\n");

		return sb.toString();
	}
	
	/**
	 * A local handler type lets response processing throw RegistrationException. It runs while the
	 * response is still open.
	 */
	private interface ResponseHandler<T> {
		public T handleResponse(HttpResponse response) throws AuthenticatorException,RegistrationException ;
	}


}
