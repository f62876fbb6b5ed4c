/*
 * Servlet filter that reads its settings once in init and then authenticates each request in
 * doFilter. init looks up each setting as a filter init parameter, or else as a servlet context
 * attribute of the same name. It turns protections, scopes, setup user, impersonation and the jsa
 * service name into an authentication configuration, and gets an authenticator for the servlet
 * context. doFilter hands every request to that authenticator with that configuration, then either
 * reports the failure or runs the rest of the chain with the signed-in principal bound to the
 * thread. init must succeed before doFilter runs, because doFilter uses the authenticator and
 * configuration that init sets.
 */
package com.ibm.team.integration.auth.sdk.service;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.AuthenticatorFactory;
import com.ibm.team.integration.auth.sdk.IAuthenticator;
import com.ibm.team.integration.auth.sdk.IAuthenticatorExceptionHandler;
import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.auth.sdk.internal.BearerTokenProvider;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.core.common.json.JSONArray;
import com.ibm.team.integration.serviceability.common.localization.IMessage;
import com.ibm.team.integration.serviceability.common.localization.MessageBundle;
import com.ibm.team.integration.serviceability.common.logging.ILog;
import com.ibm.team.integration.serviceability.common.logging.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * NOT FOR EXTERNAL USE.
 *
 * This is the filter class of the auth sdk filter.
 * These are the parameters for the SSO Filter:
 * <ol>
 * <li>jsa_service  [required]</li>
 * 
 * <li>protection  ["web","basic"]  [Optional, by default every protection type is protected (web, basic, ltpa and bearer token)]<br>
 * "web" for web authentication<br>
 * "ltpa" for Lightweight Third Party Authentication tokens (called ltpa tokens)<br>
 * "basic" for basic authentication<br>
 * "bearer" for bearer token authentication<br>
 * </li>
 * 
 * <li>ltpa_token_names  ["tokenName","tokenName2",...]  [Only applies to LTPA protection. Optional, by default the names "ltpatoken" and "ltpatoken2" are set]<br>
 * For each possible ltpa token name there is a string for that name in the list.<br>
 * </li>
 * 
 * <li>impersonation   [Optional, by default impersonation is not permitted]<br>
 * "true" to permit impersonation, every other value to forbid it<br>
 * </li>
 * 
 * <li>scopes  ["scope1","scope2",...]  [Optional, by default no scopes]<br>
 * </li>
 * 
 * <li>error_handler  ["fully qualified name of a class implementing IAuthenticatorExceptionHandler"]  [Optional, by default instances of AuthenticatorException will be serialized into the http response]<br>
 * </li>
 * 
 * <li>setup_user_roles  ["role1","role2",...]<br>
 * For each role of the setup user, one string.
 * </li>
 * 
 * <li>setup_user_id  ["anyUserId"]  [Optional]<br>
 * </li>
 * 
 * </ol>
 * Each parameter is read from the filter init parameters, or else from a servlet context attribute of the same name.
 */
public class SSOFilter implements Filter {

    /**
     * Names of the settings that init looks up through getParameter.
     */
    public static final String JSA_SERVICE = "jsa_service";
    public static final String PROTECTION = "protection";
    public static final String SCOPES = "scopes";

    /**
     * Values recognised inside the protection JSON array; init ignores any other value.
     */
    public static final String PROTECTION_WEB = "web";
    public static final String PROTECTION_LTPA = "ltpa";
    public static final String PROTECTION_BASIC = "basic";
    public static final String PROTECTION_BEARER = "bearer";
    /**
     * Setting that lists the LTPA token names; it is read only when the protection array contains
     * "ltpa".
     */
    public static final String PROTECTION_LPTA_TOKEN_NAMES = "ltpa_token_names";

    public static final String IMPERSONATION = "impersonation";
    public static final String ERROR_HANDLER = "error_handler";

    public static final String SETUP_USER_ID = "setup_user_id";
    public static final String SETUP_USER_ROLES = "setup_user_roles";

    private static final ILog _logger = Log.getLogger(SSOFilter.class);
    private static final MessageBundle _messages = Messages.bundle;

    /**
     * authenticator and authConfig are both set in init, and only once the jsa service name is
     * present.
     */
    private IAuthenticator authenticator = null;
    private IAuthenticator.IAuthenticationConfiguration authConfig = null;
    /**
     * Set in init just before the authenticator is requested; destroy uses it as the sign that
     * there is an authenticator to release.
     */
    private ServletContext servletContext = null;
    
    /**
     * Stays null unless error_handler names a class that loads, can be instantiated and implements
     * IAuthenticatorExceptionHandler; while it is null, doFilter lets each exception serialize
     * itself into the response.
     */
    private IAuthenticatorExceptionHandler authenticatorExceptionHandler = null;

    /**
     * The filter's destroy method.
     */
    public void destroy() {
        _logger.info("SSOFilter is being disabled...");
        // Releases the factory's authenticator only when init got far enough to record the
        // context; clearing the field makes a second destroy skip the factory call.
        if (servletContext!= null) {
            AuthenticatorFactory.destroy(servletContext);
            servletContext = null;
            authenticator = null;
        }
        _logger.info("SSOFilter is disabled");
    }
    
    /**
     * The init parameter wins when it is present; a context attribute counts only when it is a
     * String, and an attribute of any other type reads as unset.
     */
    private String getParameter(FilterConfig config, String parameterName) {
        final String parameterValue = config.getInitParameter(parameterName);
        if (parameterValue != null) {
            return parameterValue;
        }
        // Fall back to a servlet context attribute of the same name
        final Object parameterValueViaContext = config.getServletContext().getAttribute(parameterName);
        if (parameterValueViaContext instanceof String) {
            return (String) parameterValueViaContext;
        }
        return null;
    }
    
    /**
     * The filter's init method.
     */
    public void init(FilterConfig config) throws ServletException {
        _logger.info("SSOFilter is being enabled...");

        // Every setting below adds to this builder, and build is called only after all of them
        // have been applied.
        AuthenticatorFactory.AuthenticatorConfigurationBuilder authConfigBuilder = new AuthenticatorFactory.AuthenticatorConfigurationBuilder();
        
        // Set protections:
        final String protectionString = getParameter(config, PROTECTION);
        // When no protection setting is given at all, the else branch turns on all four
        // protections; a given but empty array turns on none.
        if (protectionString != null) {
            final JSONArray protectionList;
            try {
                // A value that does not parse as a JSON array stops the filter from starting, with
                // a ServletException.
                protectionList = JSONArray.parse(new StringReader(protectionString));
            } catch (IOException e) {
                final String developerMessage = String.format("This is a bug in the client application. "
                                              + "The provided %s string '%s' failed to parse as a json array", 
                                                              PROTECTION, protectionString);
                final IMessage msg = _messages.message("SSOSDK.ApplicationError");
                _logger.error(msg, developerMessage, e);
                throw new ServletException(developerMessage, e);
            }
            // Unknown protection values are ignored
            for (Object protectionElement : protectionList) {
                // Each element is cast to String, so the array is expected to hold only strings.
                final String protect = (String)protectionElement;
                if (PROTECTION_WEB.equals(protect)) {
                    authConfigBuilder = authConfigBuilder.protectWeb(true);
                } else if (PROTECTION_LTPA.equals(protect)) {
                        // The token names matter only for LTPA, so they are read just when "ltpa"
                        // appears in the protection array.
                        final String tokenNames = getParameter(config, PROTECTION_LPTA_TOKEN_NAMES);
                        if (tokenNames != null) {
                            final JSONArray tokenNamesList;
                            try {
                                tokenNamesList = JSONArray.parse(new StringReader(tokenNames));
                            } catch (IOException e) {
                                final String developerMessage = String.format("This is a bug in the client application. "
                                                              + "The provided %s string '%s' failed to parse as a json array", 
                                                              PROTECTION_LPTA_TOKEN_NAMES, tokenNames);
                                final IMessage msg = _messages.message("SSOSDK.ApplicationError");
                                _logger.error(msg, developerMessage, e);
                                throw new ServletException(developerMessage, e);
                            }
                            final List<String> tokenNameValues = new ArrayList<String>();
                            for (Object tokenNameElement : tokenNamesList) {
                                // Names are lowercased with a fixed English locale so the result
                                // does not depend on the server's default locale, and then
                                // trimmed; for example, " LtpaToken2" becomes "ltpatoken2".
                                tokenNameValues.add(((String)tokenNameElement).toLowerCase(Locale.ENGLISH).trim());
                            }
                            authConfigBuilder = authConfigBuilder.protectLtpa(tokenNameValues.toArray(new String[tokenNameValues.size()]));
                        } else {
                            // Without a ltpa_token_names setting, the two default token names are
                            // used.
                            authConfigBuilder.protectLtpa(new String[] {"ltpatoken", "ltpatoken2"});
                        }
                 } else if (PROTECTION_BASIC.equals(protect)) {
                    authConfigBuilder = authConfigBuilder.protectBasic(true);
                 } else if (PROTECTION_BEARER.equals(protect)) {
                    authConfigBuilder = authConfigBuilder.protectBearer(true);
                 }
            }
        }  else {
            // By default every protection type is enabled
            authConfigBuilder = authConfigBuilder.protectWeb(true).protectBasic(true).protectBearer(true).protectLtpa(new String[] {"ltpatoken", "ltpatoken2"});
        }
        
        // Set scopes:
        final String scopes = getParameter(config, SCOPES);
        if (scopes != null) {
            // The outer try turns an AuthenticatorException from setScopes into a
            // ServletException, so bad scopes also stop init.
            try
            {
                final JSONArray scopesList;
                try {
                    scopesList = JSONArray.parse(new StringReader(scopes));
                } catch (IOException e) {
                    final String developerMessage = String.format("This is a bug in the client application. "
                                                  + "The provided %s string '%s' failed to parse as a json array", 
                                                  SCOPES, scopes);
                    final IMessage msg = _messages.message("SSOSDK.ApplicationError");
                    _logger.error(msg, developerMessage, e);
                    throw new ServletException(developerMessage, e);
                }
                // The array is sized from the parsed list and filled in order with trimmed values;
                // for example, [" read ","write"] gives {"read","write"}.
                final String[] scopesAsArray = new String[scopesList.size()];
                int i =0;
                for (Object scopeListElement : scopesList) {
                    scopesAsArray[i] = ((String)scopeListElement).trim();
                    ++i;
                }
                authConfigBuilder = authConfigBuilder.setScopes(scopesAsArray);
            }
            catch (final AuthenticatorException e) {
                throw new ServletException(e);
            }
        }

        // set setup user:
        final String setupUserId = getParameter(config, SETUP_USER_ID);
        if (setupUserId != null) {
            // The id is trimmed both for the configuration and for the log line.
            authConfigBuilder = authConfigBuilder.setupUserId(setupUserId.trim());
            _logger.info(new StringBuilder("The setup user id is set to \"").append(setupUserId.trim()).append("\"").toString());
        }
        
        // set setup users roles:
        final String setupUserRoles = getParameter(config, SETUP_USER_ROLES);
        if (setupUserRoles != null) {
                final JSONArray setupUserRoleList;
                try {
                    setupUserRoleList = JSONArray.parse(new StringReader(setupUserRoles));
                } catch (IOException e) {
                    final String developerMessage = String.format("This is a bug in the client application. "
                                                  + "The provided %s string '%s' failed to parse as a json array", 
                                                  SETUP_USER_ROLES, setupUserRoles);
                    final IMessage msg = _messages.message("SSOSDK.ApplicationError");
                    _logger.error(msg, developerMessage, e);
                    throw new ServletException(developerMessage, e);
                }
                // Roles are trimmed one by one in list order, while the log line below shows the
                // raw JSON text as it was given.
                final String[] setupUsersAsArray = new String[setupUserRoleList.size()];
                int i =0;
                for (Object setupUserRoleElement : setupUserRoleList) {
                    setupUsersAsArray[i] = ((String)setupUserRoleElement).trim();
                    ++i;
                }
            authConfigBuilder = authConfigBuilder.setupUserRoles(setupUsersAsArray);
            _logger.info(new StringBuilder("The setup user roles are set to \"").append(setupUserRoles).append("\"").toString());
        }
        
        // Set impersonation permitting:
        final String impersonationString = getParameter(config, IMPERSONATION);
        if (impersonationString != null) {
            // Boolean.valueOf is true only for "true", ignoring case; "TRUE" permits
            // impersonation, while "yes" or "1" leaves the builder at its default.
            if (Boolean.valueOf(impersonationString)) {
                authConfigBuilder = authConfigBuilder.permitImpersonation(true);
                _logger.info("Impersonation is permitted");
            } 
        }

        // The jsa service name is required: the error handler, the configuration build and the
        // authenticator are all handled only inside this branch, and without the name init throws.
        final String jsaServiceName = getParameter(config, JSA_SERVICE);
        // Set JSA service name:
        if (jsaServiceName != null) {
            authConfigBuilder = authConfigBuilder.jsaServiceName(jsaServiceName.trim());
            _logger.info(new StringBuilder("The jsa service is set to \"").append(jsaServiceName).append("\"").toString());
            // A bad error_handler setting is only logged, never thrown; the filter still starts
            // and falls back to serializing exceptions.
            final String qualifiedNameOfAuthenticatorExceptionHandler = getParameter(config, ERROR_HANDLER);
            if (qualifiedNameOfAuthenticatorExceptionHandler != null) {
                try {
                    // The class is loaded and initialised through the filter's own class loader,
                    // so it must be visible to the web application.
                    final Class<?> authenticatorExceptionHandlerClass = 
                            Class.forName(qualifiedNameOfAuthenticatorExceptionHandler,
                                         true,
                                         getClass().getClassLoader());
                    // newInstance needs an accessible no-argument constructor; an object of the
                    // wrong type is logged and thrown away.
                    final Object authenticatorExceptionHandlerObject = authenticatorExceptionHandlerClass.newInstance();
                    if (authenticatorExceptionHandlerObject instanceof IAuthenticatorExceptionHandler) {
                        authenticatorExceptionHandler = (IAuthenticatorExceptionHandler) authenticatorExceptionHandlerObject;
                    } else {
                        final String devMessage = 
                                String.format("An object with the fully qualified name %s was instantiated but is not"
                                        + " of type IAuthenticatorExceptionHandler", qualifiedNameOfAuthenticatorExceptionHandler); 
                        final IMessage msg = _messages.message("SSOSDK.ApplicationError");
                        _logger.error(msg, devMessage);
                    }
                } catch (ClassNotFoundException e) {
                    final String devMessage = 
                            String.format("The name \"%s\" does not refer to a class on the classpath of your web application",
                                    qualifiedNameOfAuthenticatorExceptionHandler); 
                    final IMessage msg = _messages.message("SSOSDK.ApplicationError");
                    _logger.error(msg, devMessage, e);
                } catch (IllegalAccessException e) {
                    final String devMessage = 
                            String.format("The class identified by %s has no publicaly visible parameterless constructor", 
                                          qualifiedNameOfAuthenticatorExceptionHandler); 
                    final IMessage msg = _messages.message("SSOSDK.ApplicationError");
                    _logger.error(msg, devMessage, e);
                } catch (InstantiationException e) {
                    final String devMessage = 
                            String.format("The class identified by %s was unable to get instantiated", 
                                          qualifiedNameOfAuthenticatorExceptionHandler); 
                    final IMessage msg = _messages.message("SSOSDK.ApplicationError");
                    _logger.error(msg, devMessage, e);
                }
            }
            // Built only after every setting above has been applied; the same configuration object
            // goes with every authenticate call.
            authConfig = authConfigBuilder.build();
            servletContext = config.getServletContext();
            try {
                // The authenticator comes from the factory for this servlet context, the same
                // context that destroy later passes back to the factory.
                authenticator = AuthenticatorFactory.getAuthenticator(servletContext);
            } catch (final AuthenticatorException e) {
                throw new ServletException(e);
            }
        } else {
            final String developerMessage = 
                    "This is a bug in the client application. " +
                    "Applications using the SSO filter for web authentication, or basic, or ltpa access, are required to set " +
                    "the jsa_service Filter parameter";
            final IMessage msg = _messages.message("SSOSDK.ApplicationError");
            _logger.error(msg, developerMessage);
            // Without a jsa service name init throws, so the container does not put the filter
            // into service.
            throw new ServletException(developerMessage);
        }
        
        _logger.info("SSOFilter is enabled");
    }

    /**
     * The method that is called by the application server run-time to perform
     * the filter when a request/response pair is passed through.
     */
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        // The casts assume HTTP requests and responses.
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;

        HttpServletRequest newRequest = null;
        try {
            // authenticate returns the request to continue the chain with, or null.
            newRequest = authenticator.authenticate(request, response, authConfig);
        } catch (final AuthenticatorException e) {
            // On failure the configured handler, or else the exception itself, writes the
            // response, and the chain is not called.
            if (authenticatorExceptionHandler != null) {
                authenticatorExceptionHandler.handleAuthenticatorException(e, request, response);
            } else {
                e.serializeResponse(request, response);
            }
            return;
        }
        // A null result ends the request here without calling the chain; the response is whatever
        // authenticate wrote into it.
        if (newRequest != null) {
            // While the chain runs, the signed-in user is the current principal of this thread.
            BearerTokenProvider.CURRENT_PRINCIPAL.set((IJsaPrincipal) newRequest.getUserPrincipal());
            // The cast assumes the authenticated request's user principal is an IJsaPrincipal.
            try {
                chain.doFilter(newRequest, response);
            } finally {
                // Removed in finally so the principal is cleared even when the chain throws, and a
                // pooled thread does not carry it into another request.
                BearerTokenProvider.CURRENT_PRINCIPAL.remove();
            }
        }
    }

}
