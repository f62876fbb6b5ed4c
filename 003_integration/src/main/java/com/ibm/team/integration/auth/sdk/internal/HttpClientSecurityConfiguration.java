/*
 * Holds the TLS options as a mutable bean that the client-building code reads back through the
 * getters. Each setter stores its value unchecked and returns this, so calls can be chained, and
 * the last call for an option wins. By default certificates are verified, the warning is not
 * suppressed, and there is no trust store, key store, key password or trust strategy.
 */
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.IHttpClientSecurityConfiguration;

import org.apache.http.ssl.TrustStrategy;

/**
 * The TLS settings read by AuthenticatorHelper.createHttpClient.
 */
public final class HttpClientSecurityConfiguration implements IHttpClientSecurityConfiguration {

	/**
	 * True by default, so verification stays on unless a caller turns it off.
	 */
	private boolean verifyCertificates = true;
	private boolean suppressVerifyCertificatesWarning = false;
	private String trustStore = null;
	private String keyStore = null;
	private String keyPassword = null;
	/**
	 * Null means no custom strategy is set; whoever builds the client decides what a null means.
	 */
	private TrustStrategy trustStrategy = null;

	@Override
	public IHttpClientSecurityConfiguration setVerifyCertificates(boolean _verifyCertificates) {
		verifyCertificates = _verifyCertificates;
		return this;
	}

	@Override
	public IHttpClientSecurityConfiguration setSuppressVerifyCertificatesWarning(boolean _suppressWarning) {
		suppressVerifyCertificatesWarning = _suppressWarning;
		return this;
	}

	@Override
	public IHttpClientSecurityConfiguration setTrustStore(String _trustStore) {
		trustStore = _trustStore;
		return this;
	}

	@Override
	public IHttpClientSecurityConfiguration setKeyStore(String _keyStore) {
		keyStore = _keyStore;
		return this;
	}

	@Override
	public IHttpClientSecurityConfiguration setKeyPassword(String _keyPassword) {
		keyPassword = _keyPassword;
		return this;
	}

	@Override
	public IHttpClientSecurityConfiguration setTrustStrategy(TrustStrategy _trustStrategy) {
		trustStrategy = _trustStrategy;
		return this;
	}

	public boolean isVerifyCertificates() {
		return verifyCertificates;
	}

	public boolean isSuppressVerifyCertificatesWarning() {
		return suppressVerifyCertificatesWarning;
	}

	public String getTrustStore() {
		return trustStore;
	}

	public String getKeyStore() {
		return keyStore;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public TrustStrategy getTrustStrategy() {
		return trustStrategy;
	}
}
