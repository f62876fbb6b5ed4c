package com.ibm.team.integration.auth.sdk;

import org.apache.http.ssl.TrustStrategy;

/**
 * The TLS settings of the http clients the SDK creates; see RegistrationAction.createHttpClientSecurityConfiguration().
 */
public interface IHttpClientSecurityConfiguration {

	/** Whether server certificates are verified (default true). */
	IHttpClientSecurityConfiguration setVerifyCertificates(boolean verifyCertificates);

	/** Whether the warning about unverified server certificates is suppressed (default false). */
	IHttpClientSecurityConfiguration setSuppressVerifyCertificatesWarning(boolean suppressWarning);

	/** The file of the trust store that verifies server certificates, instead of the JVM's default. */
	IHttpClientSecurityConfiguration setTrustStore(String trustStoreFile);

	/** The file of the key store holding the client certificate. */
	IHttpClientSecurityConfiguration setKeyStore(String keyStoreFile);

	/** The password of the key store and its key. */
	IHttpClientSecurityConfiguration setKeyPassword(String keyPassword);

	/** A strategy that may trust server certificates the trust store does not. */
	IHttpClientSecurityConfiguration setTrustStrategy(TrustStrategy trustStrategy);
}
