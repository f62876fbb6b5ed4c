// Stand-in replacement of the outside library class com.ibm.juno.client.RestCall: one HTTP call through httpclient 4.5.
package com.ibm.juno.client;

import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.parser.ParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * One HTTP call, sent on the first call of {@link #getResponse()} and answered from then on without sending again.
 * A status other than 2xx is not an error here: callers check it.
 */
public class RestCall {

	private final CloseableHttpClient client;
	private final HttpRequestBase request;
	private final HttpClientContext context;
	private final JsonParser parser;
	private boolean redirectsOnPosts;
	private HttpResponse response;
	private String body;

	/**
	 * @param client The client that sends the call (it follows redirects of any method).
	 * @param request The request.
	 * @param context The context of the call, with its credentials.
	 * @param parser Reads the response body.
	 */
	public RestCall(CloseableHttpClient client, HttpRequestBase request, HttpClientContext context, JsonParser parser) {
		this.client = client;
		this.request = request;
		this.context = context;
		this.parser = parser;
	}

	/**
	 * @param b Whether a call with a body (such as POST) follows redirects; without it, it does not.
	 */
	public RestCall allowRedirectsOnPosts(boolean b) {
		redirectsOnPosts = b;
		return this;
	}

	/**
	 * Sets a header of this call, before it is sent.
	 */
	public RestCall setHeader(String name, String value) {
		request.setHeader(name, value);
		return this;
	}

	/**
	 * Sends the call if it has not been sent. The body is left unread.
	 * @return The response.
	 * @throws IOException If the call fails.
	 */
	public HttpResponse getResponse() throws IOException {
		if (response == null) {
			if (request instanceof HttpEntityEnclosingRequestBase && !redirectsOnPosts)
				request.setConfig(RequestConfig.custom().setRedirectsEnabled(false).build());
			response = client.execute(request, context);
		}
		return response;
	}

	/**
	 * @return The response body parsed into the type.
	 * @throws IOException If the call fails.
	 * @throws ParseException If the body does not fit the type.
	 */
	public <T> T getResponse(Class<T> type) throws IOException, ParseException {
		return parser.parse(getResponseAsString(), type);
	}

	/**
	 * @return The response body (UTF-8 unless the response names its charset); "" when there is none.
	 * @throws IOException If the call or the reading fails.
	 */
	public String getResponseAsString() throws IOException {
		if (body == null) {
			HttpEntity e = getResponse().getEntity();
			body = e == null ? "" : EntityUtils.toString(e, StandardCharsets.UTF_8);
		}
		return body;
	}
}
