// Stand-in replacement of the outside library class com.ibm.juno.client.jazz.JazzRestClient: an httpclient 4.5 REST client with Basic authentication.
package com.ibm.juno.client.jazz;

import com.ibm.juno.client.RestCall;
import com.ibm.juno.core.Serializer;
import com.ibm.juno.core.SerializeException;
import com.ibm.juno.core.json.JsonParser;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;

/**
 * A REST client of one server: every request to that server's host and port carries the user and password as
 * HTTP Basic authentication (sent at once, not after a challenge); request bodies are written as JSON by the
 * serializer, response bodies read by the parser. Relative URIs resolve against the server URL.
 */
public class JazzRestClient {

	private final URI root;
	private final Serializer serializer;
	private final JsonParser parser;
	private final CredentialsProvider credentials = new BasicCredentialsProvider();
	private final AuthCache authCache = new BasicAuthCache();
	private final Map<String,String> headers = new LinkedHashMap<String,String>();
	private final CloseableHttpClient client;

	/**
	 * @param url The server URL, such as {@code https://host:9443/app1}.
	 * @param user The user.
	 * @param pw The password.
	 * @param s The serializer class of request bodies (instantiated here).
	 * @param p The parser class of response bodies (instantiated here).
	 * @throws InstantiationException If a class cannot be instantiated.
	 * @throws IOException If the URL is not valid.
	 */
	public JazzRestClient(String url, String user, String pw, Class<? extends Serializer> s, Class<? extends JsonParser> p) throws InstantiationException, IOException {
		serializer = newInstance(s);
		parser = newInstance(p);
		try {
			root = new URI(url.endsWith("/") ? url : url + "/");
		} catch (Exception e) {
			throw new IOException("Invalid server URL '" + url + "': " + e.getMessage(), e);
		}
		if (root.getHost() == null)
			throw new IOException("Invalid server URL '" + url + "': no host");
		HttpHost host = new HttpHost(root.getHost(), root.getPort(), root.getScheme());
		credentials.setCredentials(new AuthScope(host), new UsernamePasswordCredentials(user, pw));
		authCache.put(host, new BasicScheme());
		headers.put("Accept", "application/json");
		client = HttpClients.custom().setRedirectStrategy(LaxRedirectStrategy.INSTANCE).build();
	}

	private static <T> T newInstance(Class<T> c) throws InstantiationException {
		try {
			return c.newInstance();
		} catch (IllegalAccessException e) {
			throw new InstantiationException("Cannot instantiate " + c.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Sets a header sent with every call made from now on.
	 */
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * @return The GET call, not yet sent.
	 */
	public RestCall doGet(URI uri) {
		return call(new HttpGet(root.resolve(uri)));
	}

	/**
	 * @param body The body, written by the serializer (a bean as its getter properties), or null for none.
	 * @return The POST call, not yet sent.
	 * @throws IOException If the body cannot be serialized.
	 */
	public RestCall doPost(URI uri, Object body) throws IOException {
		HttpPost post = new HttpPost(root.resolve(uri));
		if (body != null) {
			StringWriter w = new StringWriter();
			try {
				serializer.serialize(w, body, null);
			} catch (SerializeException e) {
				throw new IOException("Cannot serialize the request body: " + e.getMessage(), e);
			}
			post.setEntity(new StringEntity(w.toString(), ContentType.create("application/json", StandardCharsets.UTF_8)));
		}
		return call(post);
	}

	private RestCall call(HttpRequestBase req) {
		for (Map.Entry<String,String> h : headers.entrySet())
			req.setHeader(h.getKey(), h.getValue());
		HttpClientContext ctx = HttpClientContext.create();
		ctx.setCredentialsProvider(credentials);
		ctx.setAuthCache(authCache);
		return new RestCall(client, req, ctx, parser);
	}

	/**
	 * Closes the client and its connections; errors are ignored.
	 */
	public void closeQuietly() {
		try {
			client.close();
		} catch (IOException e) {
			// Ignored, as the name says.
		}
	}
}
