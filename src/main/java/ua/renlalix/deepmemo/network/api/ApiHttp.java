/*
 * Wraps Apache HttpClient calls to a JSON API whose replies carry a "status" field and a "data"
 * object, and hands callers that data object or null. The GET path turns every failure into null;
 * the POST path throws ConnectException for a non-200 status, throws ApiResponseException for
 * status "error", and returns null for IO or JSON failures. The endpoint methods put a JSON string
 * into a single form field named "data" and delegate to the postRequest overloads, each of which
 * passes useCookie as true.
 */
package ua.renlalix.deepmemo.network.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.User;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.network.ApiResponseException;
import ua.renlalix.deepmemo.network.CustomHttpClient;

public class ApiHttp {

	/**
	 * Used only to build CustomHttpClient instances and to read UserCredentials.
	 */
	private Context mContext;

	private final String TAG = "API";

	public ApiHttp(Context context) {
		this.mContext = context;
	}

	/**
	 * Returns the "data" object only for HTTP 200 with status "ok"; any other status, a missing
	 * "data" key (which throws JSONException) or an IO error yields null. The full body is logged
	 * at debug level.
	 */
	public JSONObject getRequest(String url) {

		DefaultHttpClient httpClient = new CustomHttpClient(mContext).getHttpClient();
		HttpGet httpGet = new HttpGet(url);

		httpGet.setHeader(
				"User-Agent",
				"Mozilla/5.0 (Linux; U; Android) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");

		try {

			HttpResponse httpResponse = httpClient.execute(httpGet);

			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity getResponseEntity = httpResponse.getEntity();
				String json = EntityUtils.toString(getResponseEntity);
				Log.d(TAG, statusCode + " " + url + " " + json);
				JSONObject responseJSON = new JSONObject(json);
				if (responseJSON.optString("status").equals("ok")) {
					return responseJSON.getJSONObject("data");
				}
			} else {
				Log.d(TAG, statusCode + " " + url + " ");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * postEntity takes precedence over nameValuePairs, and when both are null an empty POST is
	 * sent. For example, {"status":"error","description":"x"} throws ApiResponseException("x"),
	 * while a body with no "status" fails getString, and the resulting JSONException returns null.
	 */
	public JSONObject postRequest(String url, HttpEntity postEntity,
			List<NameValuePair> nameValuePairs, boolean useCookie)
			throws ConnectException, ApiResponseException {
		DefaultHttpClient httpClient;
		// useCookie chooses between the CustomHttpClient built from the context and a plain
		// DefaultHttpClient.
		if (useCookie) {
			httpClient = new CustomHttpClient(mContext).getHttpClient();
		} else {
			httpClient = new DefaultHttpClient();
		}

		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader(
				"User-Agent",
				"Mozilla/5.0 (Linux; U; Android) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");

		HttpResponse httpResponse;
		try {
			if (postEntity != null) {
				httpPost.setEntity(postEntity);
			} else if (nameValuePairs != null) {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));
			}
			httpResponse = httpClient.execute(httpPost);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				Log.d(TAG, statusCode + " " + url);
				throw new ConnectException();
			}

			HttpEntity getResponseEntity = httpResponse.getEntity();
			String response = EntityUtils.toString(getResponseEntity);
			JSONObject responseJSON = new JSONObject(response);
			if (responseJSON.optString("status").equals("ok")) {
				return responseJSON.getJSONObject("data");
			} else if ("error".equals(responseJSON.getString("status"))) {
				throw new ApiResponseException(responseJSON.optString("description"));
			}
		} catch (ConnectException e) {
			throw e;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public JSONObject postRequest(String url, HttpEntity postEntity)
			throws ConnectException, ApiResponseException {
		return postRequest(url, postEntity, null, true);
	}
	
	public JSONObject postRequest(String url,
			List<NameValuePair> nameValuePairs) throws ConnectException, ApiResponseException {
		return postRequest(url, null, nameValuePairs, true);
	}

	public JSONObject postRequest(String url) throws ConnectException, ApiResponseException {
		return postRequest(url, null, null, true);
	}

	/**
	 * Sends an empty POST and returns the server's data object for the current session.
	 */
	public JSONObject checkConnectedAccounts() throws ConnectException, ApiResponseException {
		String url = "http://notes-service.example/mod/api?action=me";
		return postRequest(url);
	}

	/**
	 * Posts {"adapter": title} in the "data" form field; a JSONException leaves the result null.
	 */
	public JSONObject disconnectAccount(String title)
			throws ConnectException, ApiResponseException {
		String url = "http://notes-service.example/mod/api?action=unlink";
		JSONObject responseJSON = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("adapter", title);
			nameValuePairs.add(new BasicNameValuePair("data", jsonObject
					.toString()));
			responseJSON = postRequest(url, nameValuePairs);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return responseJSON;
	}

	/**
	 * Uploads the file as a multipart part named "attachment" with the attachment's type as MIME;
	 * a missing file is printed and gives null.
	 */
	private JSONObject sendAttachmentViaClient(Attachment attachment)
			throws ConnectException, ApiResponseException {

		String url = "http://notes-service.example/mod/api?action=add_file";
		File file = new File(attachment.getFilePath());

		if (attachment.getType().contains("paint")) {
		}

		String mime = attachment.getType();

		String key = "attachment";

		JSONObject responseJSON = null;

		SimpleMultipartEntity postEntity = new SimpleMultipartEntity();
		try {
			postEntity.addPart(key, file, mime);
			responseJSON = postRequest(url, postEntity);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return responseJSON;
	}

	public void sendFeedback(String msg) throws ConnectException, ApiResponseException {
		String url = "http://notes-service.example/mod/api?action=add_feedback";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("text", msg);

			// For example, a model "X" with release "4.0" gives "X; Android : 4.0".
			String device = Build.MODEL + "; Android : "
					+ Build.VERSION.RELEASE;

			jsonObject.put("device", device);

			UserCredentials userCredentials = new UserCredentials(mContext);
			String gmail = userCredentials.getGmailAccount();
			// A missing account is sent as an empty string so the JSON always has an "email" key.
			if (gmail == null)
				gmail = "";

			jsonObject.put("email", gmail);

			nameValuePairs.add(new BasicNameValuePair("data", jsonObject
					.toString()));

			// The response is discarded; failures reach the caller only as thrown exceptions.
			postRequest(url, nameValuePairs);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Converts both declared exceptions into false; true only when a data object came back.
	 */
	public boolean sendFacebookLike() {
		String url = "http://notes-service.example/mod/api?action=fb_like";
		try {
			return postRequest(url) != null;
		} catch (ConnectException e) {
			e.printStackTrace();
		} catch (ApiResponseException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Each contact becomes an object with name, email and phone under "contacts"; the result is
	 * true only when the server returned a data object. A null list throws NullPointerException in
	 * the loop.
	 */
	public boolean sendTellFirends(List<User> contacts) throws ConnectException, ApiResponseException {
		boolean isSended = false;
		String url = "https://notes-service.example/mod/api?action=tell_friends";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		JSONObject jsonObject = new JSONObject();

		JSONArray jsonArrayContacts = new JSONArray();
		try {
			for (User contact : contacts) {
				JSONObject jsonContact = new JSONObject();
				jsonContact.put("name", contact.getUsername());
				jsonContact.put("email", contact.getEmail());
				jsonContact.put("phone", contact.getPhone());
				jsonArrayContacts.put(jsonContact);
			}
			jsonObject.put("contacts", jsonArrayContacts);

			nameValuePairs.add(new BasicNameValuePair("data", jsonObject
					.toString()));

			isSended = postRequest(url, nameValuePairs) != null;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isSended;

	}
}
