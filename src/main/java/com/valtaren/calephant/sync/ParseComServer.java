/*
 * Talks to the account endpoints of a Parse-style REST server. Sign-up, sign-in and reset each
 * build one request and pass it to execute, along with the status code that counts as success.
 * execute adds the application headers and a JSON content type, sends the request, and returns the
 * reply body or throws. A RuntimeException passes through the public methods unchanged, while
 * checked exceptions are wrapped with their message, so callers need to catch only unchecked
 * errors.
 */
package com.valtaren.calephant.sync;

import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.valtaren.calephant.AppClass;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Account calls on the Parse-style REST server, and the headers every request carries.
 * A failure is thrown unchecked with the server's code and message.
 */
public class ParseComServer implements ServerAuthenticate {
	/**
	 * This is only the default; host() lets the "server_url" preference replace it.
	 */
	static final String PARSE_HOST = "https://parseapi.back4app.com";
	static final String APPLICATION_ID = "calephant";
	static final String REST_API_KEY = "calephant-rest";

	/**
	 * The server address: the setting "server_url", by default PARSE_HOST.
	 */
	static String host() {
		// The preference is read on every call, so a changed address applies to the next request
		// without a restart.
		return PreferenceManager.getDefaultSharedPreferences(AppClass.instance).getString("server_url", PARSE_HOST);
	}

	/**
	 * Gson target for an error body.
	 */
	public static class ParseComError {
		public int code;
		public String error;
	}

	/**
	 * A fresh list is built on each call; execute adds these headers to every request it sends.
	 */
	public static List<Header> getAppParseComHeaders() {
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("X-Parse-Application-Id", APPLICATION_ID));
		headers.add(new BasicHeader("X-Parse-REST-API-Key", REST_API_KEY));
		return headers;
	}

	@Override
	public User userSignUp(String name, String email, String pass, String authType) {
		try {
			JSONObject body = new JSONObject();
			body.put("username", name);
			body.put("password", pass);
			body.put("email", email);
			HttpPost post = new HttpPost(host() + "/users");
			post.setEntity(new StringEntity(body.toString(), "UTF-8"));
			// Sign-up succeeds only on 201. Gson fills the reply's objectId and sessionToken into
			// User, and fields the reply lacks stay null.
			return new Gson().fromJson(execute(post, 201), User.class);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public User userSignIn(String user, String pass, String authType) {
		try {
			// Both credentials are URL-encoded into query parameters of a GET, so characters such
			// as "&" or spaces in them do not split the query.
			HttpGet get = new HttpGet(host() + "/login?username=" + URLEncoder.encode(user, "UTF-8")
					+ "&password=" + URLEncoder.encode(pass, "UTF-8"));
			return new Gson().fromJson(execute(get, 200), User.class);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public void userReset(String email) {
		try {
			HttpPost post = new HttpPost(host() + "/requestPasswordReset");
			post.setEntity(new StringEntity(new JSONObject().put("email", email).toString(), "UTF-8"));
			// The reply body is discarded here; only a 200 status counts.
			execute(post, 200);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private static String execute(HttpUriRequest request, int expected) throws Exception {
		for (Header header : getAppParseComHeaders())
			request.addHeader(header);
		// The JSON content type is added to every request, GET included.
		request.addHeader("Content-Type", "application/json");
		HttpResponse response = new DefaultHttpClient().execute(request);
		String json = EntityUtils.toString(response.getEntity());
		// Any status other than the expected one is a failure; for sign-up a 200 fails as well,
		// since 201 is expected. A body {"code":101,"error":"x"} becomes the message "Error [101]
		// - x".
		if (response.getStatusLine().getStatusCode() != expected) {
			ParseComError error = new Gson().fromJson(json, ParseComError.class);
			throw new RuntimeException("Error [" + error.code + "] - " + error.error);
		}
		return json;
	}
}
