package com.ibm.juno.microservice.oidc;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.AuthenticatorUtil;
import com.ibm.team.integration.auth.sdk.IHttpClientSecurityConfiguration;
import com.ibm.team.integration.auth.sdk.RegistrationAction;
import com.ibm.team.integration.auth.sdk.RegistrationException;
import com.ibm.team.integration.core.common.json.JSONArray;
import com.ibm.team.integration.core.common.json.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Wraps RegistrationAction calls against an authorization server to verify its configuration and
 * to create, update, find or delete OIDC client registrations for the JSA service. Each call
 * builds its own security configuration.
 */
public class OidcClientRegistrationService {
	/**
	 * These status strings are the return values of verifyAuthServerConfiguration and callers
	 * compare against them, so changing a value changes that contract.
	 */
	public static final String AUTH_SERVER_CONFIG_SUCCESS = "success";
	public static final String AUTH_SERVER_CONFIG_UNREACHABLE = "unreachable";
	public static final String AUTH_SERVER_CONFIG_INVALID_AS_URL = "invalid_as_url";
    public static final String AUTH_SERVER_CONFIG_INVALID_CREDENTIALS = "invalidcredentials";
    public static final String AUTH_SERVER_CONFIG_NOADMIN = "noadmin";
    public static final String AUTH_SERVER_CONFIG_INVALID_JSA = "invalid_jsa";
    
	private static final String NLS_ERROR_CREATING_CLIENT_REGISTRATION = "OidcClientRegistrationService.errorCreatingClientRegistration";
	private static final String NLS_ERROR_CLIENT_REGISTRATION_EXISTS = "OidcClientRegistrationService.errorClientRegistrationExists";
	private static final String NLS_ERROR_DELETING_CLIENT_REGISTRATION = "OidcClientRegistrationService.errorDeletingClientRegistration";
	private static final String NLS_ERROR_FINDING_CLIENT_REGISTRATION = "OidcClientRegistrationService.errorFindingClientRegistration";
	private static final String NLS_AUTHENTICATION_ERROR = "OidcClientRegistrationService.authenticationError"; 
	private static final String NLS_URI_CANNOT_BE_EMPTY = "OidcClientRegistrationService.uriCannotBeEmpty";
	private static final String NLS_URL_ALREADY_REGISTERED = "OidcClientRegistrationService.urlAlreadyRegistered";
	
	public static final String JSA_SERVICE_NAME = "jsa";
	
	public static final String JAZZ_ADMINS = "JazzAdmins";
	
	/**
	 * Verify authorization server URL, admin user, admin password
	 * 
	 * @param asUrl Authorization Server URL
	 * @param asAdminUserId Authorization Server admin user ID
	 * @param asAdminPassword Authorization Server admin password
	 * @return String status message based on whether the input parameters can be used to configure
	 *	       the microservice as follows: <br/>
	 *         String constant AUTH_SERVER_CONFIG_SUCCESS = "success" if it is a valid configuration <br/>
	 *         String constant AUTH_SERVER_CONFIG_UNREACHABLE = "unreachable" if the auth server URL is wrong or if target auth server is unavailable <br/>
	 *         String constant AUTH_SERVER_CONFIG_INVALID_AS_URL = "invalid_as_url" if the URL does not point to a valid auth server <br/>
	 *         String constant AUTH_SERVER_CONFIG_INVALID_CREDENTIALS = "invalidcredentials" if the asUser/asPassword are wrong <br/>
	 *         String constant AUTH_SERVER_CONFIG_NOADMIN = "noadmin" if the asUser/asPassword is not OIDC app manager <br/>
	 *         String constant AUTH_SERVER_CONFIG_INVALID_JSA = "invalid_jsa" if the JSA service is not configured <br/>
	 * 
	 * @throws OidcException
	 */
	public String verifyAuthServerConfiguration(String asUrl, String asAdminUserId, String asAdminPassword) throws OidcException {
		// Only the URL is required. A null or empty admin user id skips the credential check
		// below.
		if (asUrl == null || asUrl.isEmpty()) {
			throw new IllegalArgumentException("The asUrl argument must not be null or empty");
		}

		IHttpClientSecurityConfiguration securityConfig = getOidcClientSecurityConfig();
				
		try { 
			AuthenticatorUtil.checkForValidAndRunningAuthorizationServer(securityConfig, asUrl);
		} catch (AuthenticatorException e) {
			// Only these two error codes become a status. Any other authenticator failure reaches
			// the caller as OidcException, so callers must handle both outcomes.
			String errorCode = e.getErrorCode();
			if ("_http_client_io_exception".equals(errorCode)) {
				// failed to connect with authorization server
				return AUTH_SERVER_CONFIG_UNREACHABLE;
			} else if ("_invalid_auth_server_url".equals(errorCode)) {
				// failed to find OAS on specified host server
				return AUTH_SERVER_CONFIG_INVALID_AS_URL;
			} else {
				throw new OidcException(e);
			}
		}
		
		// Without an admin user id, "success" only means the server is reachable and valid.
		if (asAdminUserId != null && ! asAdminUserId.isEmpty()) {
		    // test admin user 
			try {
				// The find result is ignored and "someValue" is only a placeholder search value.
				// The request is made just to see whether the server accepts these credentials.
				RegistrationAction findAction = RegistrationAction.find(securityConfig, 
						asUrl, "client_id", "someValue");
			    findAction.setBasicAuthorizationHeaderValue(asAdminUserId, asAdminPassword);
			    findAction.execute();
			} catch(RegistrationException e) {
			    String errorCode = e.getErrorCode();
			    if ("_registration_unauthorized".equals(errorCode)) {
			          // 401 from OAS
			    	  return AUTH_SERVER_CONFIG_INVALID_CREDENTIALS;
			    } else if ("_registration_forbidden".equals(errorCode)){
			          // 403 from OAS
			    	  return AUTH_SERVER_CONFIG_NOADMIN;
			    } else if ("_registration_notfound".equals(errorCode)) {
			          // 404 from OAS, JSA service not configured
			    	  return AUTH_SERVER_CONFIG_INVALID_JSA;
			    } else {
			          // other RegistrationException
			          throw new OidcException(e); 
			    }
			} catch (AuthenticatorException e) {
				// other AuthenticatorException
				throw new OidcException(e);
			}
		}
		
		return AUTH_SERVER_CONFIG_SUCCESS;
	}

	/**
	 * Set up an OIDC Client Registration
	 *
	 * If a registration exists for the specified context root, the client id,
	 * and client secret values will be updated on the existing registration.
	 * If registration does not exist, a new registration will be created and a
	 * new client id and client secret will be generated.
	 * 
	 * @param authServerUrl 
	 *            Authorization Server URL for the OIDC Client Registration
	 * @param asAdminUserId
     *            Authorization Server admin user ID
	 * @param asAdminPassword
	 * 			  Authorization Server admin password
	 * @param clientId 
	 *            An optional Client Id for the registration. If no value is
	 *            specified, the Authorization Server will use its internal
	 *            logic to assign one.
	 * @param secret 
	 *            A client password for the registration. If no value is 
	 *            specified, the Authorization Server will use its internal 
	 *            logic to assign one.
	 * @param applicationName
	 *            The name of the application that will be used in the OAuth
	 *            approval page and the OIDC Registration management UI.
	 * @param trustedUri 
	 *          The Trusted URI used to enable OIDC clients and the Authorization
	 *          Server to exchange information.
	 * @param functionalUserId
	 * 	        The functional user ID
	 * @param logoutLandingUrl
     *          The URL the user will be redirected to after a successful logout
	 * @return A response from creating client registration, 0 = client id, 1 = client secret and 2 = registration URI.
	 * @throws OidcException
	 *             if there is an error executing the RegistrationAction.
	 * @throws RegistrationException 
	 */
	public String[] setupOidcClientRegistration(String authServerUrl, String asAdminUserId, String asAdminPassword, String clientId, 
			     String secret, String applicationName, String trustedUri, String functionalUserId, String logoutLandingUrl) 
			     throws OidcException, RegistrationException {
		// Each single value becomes a one-element list, so trustedUri is both the lookup key and
		// the only URI added. A null trustedUri still gives a list of size one and passes the
		// emptiness check.
		List<String> trustedURIs = new ArrayList<String>();
		trustedURIs.add(trustedUri);
		List<String> logoutLandingUrls = new ArrayList<String>();
		logoutLandingUrls.add(logoutLandingUrl);
		return setupOidcClientRegistration(authServerUrl, asAdminUserId, asAdminPassword, clientId, 
			     secret, applicationName, functionalUserId, trustedURIs, logoutLandingUrls, false);
	}

	/**
	 * Update an OIDC client registration.
	 * @param authServerUrl
	 * @param asAdminUserId
	 * @param asAdminPassword
	 * @param trustedUri
	 * @param logoutLandingUrl
	 * @return A response from updating client registration, 0 = client id, 1 = client secret and 2 = registration URI.
	 * @throws OidcException
	 * @throws RegistrationException
	 */
	public String[] updateOidcClientRegistration(String authServerUrl, String asAdminUserId, String asAdminPassword, 
			List<String> trustedUri,  List<String> logoutLandingUrl) throws OidcException, RegistrationException {
		// Client id, secret, application name and functional user are not sent on update. The
		// first trusted URI only locates the registration; entries from index 1 on are added.
		return setupOidcClientRegistration(authServerUrl, asAdminUserId, asAdminPassword, 
				null, null,null, null, trustedUri, logoutLandingUrl, true);
	}
	
	/**
	 * Shared by setup and update. isUpdateOnly selects the rules: update requires an existing
	 * registration, keeps its secret and adds only paired, not yet registered URIs.
	 */
	private String[] setupOidcClientRegistration(String authServerUrl, String asAdminUserId, String asAdminPassword, String clientId, 
      String secret, String applicationName, String functionalUserId, List<String> trustedUri, List<String> logoutLandingUrl, boolean isUpdateOnly) 
		 throws OidcException, RegistrationException {
		
		if (trustedUri == null || trustedUri.size() == 0) {
			String message = Messages.getClientString(NLS_URI_CANNOT_BE_EMPTY);
			throw new OidcException(message);
		}
		String registrationUri = null;

		IHttpClientSecurityConfiguration securityConfig = getOidcClientSecurityConfig();
		try { 
			// The existing registration is located by the first trusted URI alone. If several
			// match, only the first is used.
			List<Map<String, ?>> registrations = findOidcClientRegistration(authServerUrl, asAdminUserId, asAdminPassword, null, trustedUri.get(0));  
			boolean clientExists = false;
			String existingClientId = null;
			JSONArray array = null;
			if (registrations.size() > 0){
				Map<String,?> params = registrations.get(0);
				registrationUri = (String) params.get("registration_client_uri");
				existingClientId = (String) params.get("client_id"); 
				array = (JSONArray) params.get("trusted_uri_prefixes");
			}

			RegistrationAction registrationAction;
			// A missing registration URI is treated as "no existing registration", whether or not
			// a match was returned.
			if (registrationUri == null) {
				if (isUpdateOnly){
					String message = Messages.getClientString(NLS_ERROR_FINDING_CLIENT_REGISTRATION);
					throw new OidcException(message);
				} else {
					// There is no existing registration with the specified context root:
	     			//  - Create a new client registration
					registrationAction = RegistrationAction.create(securityConfig, authServerUrl, JSA_SERVICE_NAME);
				}
			} else{

				// Found existing registration
			     //  - Update the existing client registration
				registrationAction = RegistrationAction.update(securityConfig, registrationUri, JSA_SERVICE_NAME);
				clientExists = true;
				// When setup runs again on an existing registration, the old secret is cleared so
				// the server issues a new one, unless a secret is set below.
				if (!isUpdateOnly){
					// 	delete secret, it'll be generated by registration
					registrationAction.deleteSecret();
				}
			}
			registrationAction = registrationAction.setBasicAuthorizationHeaderValue(asAdminUserId, asAdminPassword);
			
			//  - Set optional OIDC Client Registration values if configured: 
			//    OIDC client name, OIDC client id, OIDC client secret, trusted uri. 
			if (applicationName != null && !applicationName.isEmpty()) {
				registrationAction.setApplicationName(applicationName);
			}
			if (clientId != null && !clientId.isEmpty()) {
				// The client id of an existing registration cannot be changed. A matching id is
				// accepted but not sent again.
				if (clientExists && !clientId.equals(existingClientId)){
					String message = Messages.getClientString(NLS_ERROR_CLIENT_REGISTRATION_EXISTS);
					throw new OidcException(MessageFormat.format(message, clientId));
				} else if (! clientExists){
					registrationAction = registrationAction.setClientId(clientId);
				}
			}
			if (secret != null && !secret.isEmpty()) {
				registrationAction = registrationAction.setSecret(secret);
			}
			
			// Trusted URIs and logout URLs are paired by index here. An entry is added only when
			// both are non-empty at that index.
			if (isUpdateOnly){
				// prevent removal of current trust
				for (int x = 1; x < trustedUri.size(); x++){
					if (trustedUri.get(x) != null && ! trustedUri.get(x).isEmpty() && logoutLandingUrl.get(x) != null && !logoutLandingUrl.get(x).isEmpty()){
						if (array.contains(trustedUri.get(x) + "/")){
							String pattern = Messages.getClientString(NLS_URL_ALREADY_REGISTERED);
							String message = MessageFormat.format(pattern, trustedUri.get(x));
							throw new OidcException(message);
						}
						registrationAction = registrationAction.addTrustedUri(trustedUri.get(x));
						registrationAction = registrationAction.addLogoutLandingUri(logoutLandingUrl.get(x));
					}
				}
			} else{
				// On setup, trusted URIs and logout URLs are added independently, and empty
				// entries in either list are skipped.
				for (String uri : trustedUri){
					if (uri != null && !uri.isEmpty()) {
						registrationAction = registrationAction.addTrustedUri(uri);
					} 	
				}
				for (String landingUrl : logoutLandingUrl){
					if (landingUrl != null && !landingUrl.isEmpty()) {
						registrationAction.addLogoutLandingUri(landingUrl);
					} 
				}
			}
			// The functional user is always placed in the JazzAdmins group.
			if (functionalUserId != null && !functionalUserId.isEmpty()) {
				registrationAction = registrationAction.setFunctionalUserId(functionalUserId, 
						new String[] { JAZZ_ADMINS });
			}

			JSONObject result = registrationAction.execute();
			// Result layout is 0 = client id, 1 = client secret, 2 = registration URI. An entry is
			// null if the response lacks that key.
			String[] results = new String[3];
			results[0] = (String) result.get("client_id");
			results[1] = (String) result.get("client_secret");
			results[2] = (String) result.get("registration_client_uri");
			return results;
		} catch (AuthenticatorException e) {
			String message = Messages.getClientString(NLS_AUTHENTICATION_ERROR);
			throw new OidcException(message, e);
		} 
	}
	
	/**
	 * Delete client registration.
	 * 
	 * @param registrationUri
	 *            The URI for the client registration. (I.e. - clientUri from when it was added.)
	 * @param asAdminUserId
	 *            The client ID of the Authorization Server Administrator.
	 * @param asAdminPassword
	 *            The client password of the Authorization Server Administrator.
	 * @throws OidcException
	 *            If there is an error executing the RegistrationAction.
	 */
	public void deleteOidcClientRegistration(String registrationUri, String asAdminUserId, String asAdminPassword) throws OidcException {
	
		IHttpClientSecurityConfiguration securityConfig = getOidcClientSecurityConfig();
			
		try {
			RegistrationAction registrationAction;
			registrationAction = RegistrationAction.delete(securityConfig, registrationUri);
			// Credentials are trimmed before use, the same as in findOidcClientRegistration.
			registrationAction = registrationAction.setBasicAuthorizationHeaderValue(asAdminUserId.trim(), asAdminPassword.trim());
			registrationAction.execute();
		} catch (AuthenticatorException e) {
			String message = Messages.getClientString(NLS_AUTHENTICATION_ERROR);
			throw new OidcException(message, e);
		} catch(RegistrationException e) {
			String message = Messages.getClientString(NLS_ERROR_DELETING_CLIENT_REGISTRATION);
			throw new OidcException(message, e);
		}
	}
	
	/**
	 * Find and return client registration to be queried.
	 * 
	 * @param authServerUrl
	 *            Authorization Server URL for the OIDC Client Registration
	 * @param asAdminUserId
	 *            The client ID of the Authorization Server Administrator.
	 * @param asAdminPassword
	 *            The client password of the Authorization Server Administrator.
	 * @param clientId
	 *            The client ID to search for; if null, the search uses the trusted URI.
	 * @param trustedUri
	 *            The Trusted URI used to enable OIDC clients and the Authorization
	 *            Server to exchange information.
	 * @return
	 *            A list of maps holding the values of each matching client registration.
	 * @throws OidcException
	 *            If there is an error executing the RegistrationAction.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String,?>> findOidcClientRegistration(String authServerUrl, String asAdminUserId, String asAdminPassword, 
			String clientId, String trustedUri) throws OidcException, RegistrationException {
	
		IHttpClientSecurityConfiguration securityConfig = getOidcClientSecurityConfig();
			
		try {
			RegistrationAction registrationAction;
			// A non-null clientId takes precedence, even an empty one, and trustedUri is then
			// ignored.
			if (clientId != null){
				registrationAction = RegistrationAction.find(securityConfig, authServerUrl, "client_id", clientId);
			} else {
				registrationAction = RegistrationAction.find(securityConfig, authServerUrl, "trusted_uri_prefixes", trustedUri);
			}
			registrationAction = registrationAction.setBasicAuthorizationHeaderValue(asAdminUserId.trim(), asAdminPassword.trim());
			JSONObject result = registrationAction.execute();
			// The search returns only registration URIs. Each one is fetched with a separate GET,
			// so n matches cost n + 1 requests, and no matches give an empty list.
			JSONArray uris = (JSONArray) result.get("result");
			ArrayList<Map<String,?>> results = new ArrayList<Map<String,?>>();
			
			for (Object object : uris) {
				String uri = (String) object;
				registrationAction = RegistrationAction.get(securityConfig, uri, JSA_SERVICE_NAME);
				registrationAction = registrationAction.setBasicAuthorizationHeaderValue(asAdminUserId.trim(), asAdminPassword.trim());
				result = registrationAction.execute();
				// The full registration JSON is returned as a map, which is why the method
				// suppresses the unchecked cast warning.
				results.add((Map<String, ?>) result);
			}
			return results;
		} catch (AuthenticatorException e) {
			String message = Messages.getClientString(NLS_AUTHENTICATION_ERROR);
			throw new OidcException(message, e);
		}
	}
	
	/**
	 * Determine TLS certificate verification settings.
	 * 
	 * @return
	 *            An instance of IHttpClientSecurityConfiguration.
	 * 
	 */
	private IHttpClientSecurityConfiguration getOidcClientSecurityConfig() {
		// No servlet context is available here, so the defaults below always apply.
		ServletContext context = null;
		
		// Default to true for certificate validation and true to suppress the validation warning.
		Boolean verifyCertificates = null;
		Boolean suppressWarning = null;
		
		if (context != null) {
			verifyCertificates = (Boolean) context.getAttribute("verify_certificates");
			suppressWarning = (Boolean) context.getAttribute("suppress_certificate_warning");
		}
		
		if (verifyCertificates == null) {
			verifyCertificates = Boolean.TRUE;
		}
		
		if (suppressWarning == null) {
			suppressWarning = Boolean.TRUE;
		}
		
		// A new configuration is built on every call, so nothing is shared between requests.
		return RegistrationAction.createHttpClientSecurityConfiguration()
		   .setVerifyCertificates(verifyCertificates)
		   .setSuppressVerifyCertificatesWarning(suppressWarning);
	}
	
	/**
	 * The message key itself is returned as the text, so exception messages are the NLS key
	 * strings.
	 */
	static class Messages{
		//TODO: Integrate with translated messages.
		public static String getClientString(String id){
			return id;
		}
	}
}
