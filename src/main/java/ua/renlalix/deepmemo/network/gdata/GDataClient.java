/*
 * Holds the authentication state shared by GData clients and stamps requests with it. Credentials
 * come from a ClientLogin exchange, an existing ClientLogin token, a raw header value or an OAuth
 * token, and each route ends in authTokenHeader. addDefaultHeaders writes that header into any
 * request it is given, along with the GData version and, when an application name is set, the
 * User-Agent. One HTTP transport is created lazily and shared by all instances.
 */
package ua.renlalix.deepmemo.network.gdata;

import com.google.api.client.extensions.android2.AndroidHttp;
import com.google.api.client.googleapis.auth.clientlogin.ClientLogin;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;

import java.io.IOException;

public abstract class GDataClient {

	private static final String HEADER_PREFIX_OAUTH = "OAuth ";

	/**
	 * Static, so every client shares one transport, built on the first getTransport call.
	 */
	private static HttpTransport transport;

	private String authTokenHeader;
	private String service;
	private String oauthToken;
	private String application;

	public GDataClient(String application, String service) {
		this.application = application;
		this.service = service;
	}

	protected HttpTransport getTransport() {
		if (transport == null) {
			transport = AndroidHttp.newCompatibleTransport();
		}
		return transport;
	}

	/**
	 * Performs a network login with the service name as token type and stores the resulting
	 * header; a failed login throws before authTokenHeader is assigned.
	 */
	public final void clientlogin(String user, String password)
			throws IOException {
		ClientLogin authenticator = new ClientLogin();
		authenticator.authTokenType = this.service;
		authenticator.username = user;
		authenticator.password = password;
		authenticator.transport = getTransport();
		authenticator.applicationName = this.application;
		ClientLogin.Response response = authenticator.authenticate();
		authTokenHeader = response.getAuthorizationHeaderValue();
	}

	/**
	 * Wraps an already issued token into a header value without contacting the server.
	 */
	public final void clientlogin(String token) throws IOException {
		ClientLogin.Response response = new ClientLogin.Response();
		response.auth = token;
		authTokenHeader = response.getAuthorizationHeaderValue();
	}

	protected final void addDefaultHeders(HttpRequest request) {
		if (application != null) {
			request.getHeaders().setUserAgent(application);
		}
		request.getHeaders().put("GData-Version", "3.0");
		// The value is whatever the most recent auth setter stored.
		request.getHeaders().put("Authorization", authTokenHeader);
	}

	protected final String getAuthTokenHeader() {
		return authTokenHeader;
	}

	protected final void setAuthTokenHeader(String authTokenHeader) {
		this.authTokenHeader = authTokenHeader;
	}

	protected final String getApplication() {
		return application;
	}

	public final String getOauthToken() {
		return oauthToken;
	}

	/**
	 * Also replaces authTokenHeader, e.g. token "abc" gives "OAuth abc"; a later clientlogin or
	 * setAuthTokenHeader call overrides it again.
	 */
	protected final void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
		authTokenHeader = HEADER_PREFIX_OAUTH + oauthToken;
	}
}
