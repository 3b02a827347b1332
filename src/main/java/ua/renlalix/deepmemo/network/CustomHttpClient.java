/*
 * Builds one HTTP client that identifies itself as a mobile browser and, when the web view holds a
 * cookie for the notes domain, sends that cookie with every request.
 */
package ua.renlalix.deepmemo.network;

import android.content.Context;
import android.webkit.CookieManager;

import java.util.Collections;

import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

import ua.renlalix.deepmemo.util.Consts;

public class CustomHttpClient {
	public static final String HTTP_HEADER_USERAGENT = "Mozilla/5.0 (Linux; U; Android) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

	private DefaultHttpClient httpClient;

	public CustomHttpClient(Context context) {
		 this.httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		params.setParameter(CoreProtocolPNames.USER_AGENT,	HTTP_HEADER_USERAGENT);
		// the session cookie OAuthActivity collected for the notes service
		String cookie = CookieManager.getInstance().getCookie(Consts.URL_COOKIE_DOMAIN);
		if (cookie != null) {
			// The cookie is read only once, here, so a cookie set later reaches only clients built
			// after it; with no cookie, no default Cookie header is set.
			params.setParameter(ClientPNames.DEFAULT_HEADERS,
					Collections.singletonList(new BasicHeader("Cookie", cookie)));
		}
	}
	

	public DefaultHttpClient getHttpClient() {
		return this.httpClient;
	}
}
