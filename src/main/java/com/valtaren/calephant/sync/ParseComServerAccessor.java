/*
 * Reads and writes objects of the "Elemento" class on a Parse REST server. Two methods fetch the
 * objects a session may see, either all of them or only those updated after a timestamp; one
 * updates an object by id with PUT, and one creates an object with POST and returns its new id.
 * Each call builds its own HttpClient, adds the app headers from ParseComServer plus the caller's
 * session token, and reads the whole body as a string. IOExceptions are printed and turned into an
 * empty or false result, while other failures are rethrown unchecked through sneakyThrow.
 */
package com.valtaren.calephant.sync;

import com.valtaren.calephant.Elemento;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ParseComServerAccessor {
	private class Elementos implements Serializable {
		List<Elemento> results;
	}
	/**
	 * Gson target for the create response: putElemento reads only objectId, and createdAt is
	 * mapped but not used here.
	 */
	private class NewObject implements Serializable {
		String createdAt;
		String objectId;
	}

	/**
	 * Returns every Elemento the session can read. An IOException gives an empty list, and a
	 * non-200 status throws an Exception holding the server's error code and message.
	 */
	public List<Elemento> getElementos(String sessionToken) {
		// buscar todas las agendas que puede ver el usuario
		List<Elemento> agendas;
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(ParseComServer.host() + "/classes/Elemento");
		for (Header appParseComHeader : ParseComServer.getAppParseComHeaders())
			httpGet.addHeader(appParseComHeader);
		httpGet.addHeader("X-Parse-Session-Token", sessionToken);
		try {
			HttpResponse response = httpclient.execute(httpGet);
			// The body is read before the status is checked so that, on failure, the same text can
			// be decoded as a ParseComError.
			String jsonResponse = EntityUtils.toString(response.getEntity());
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				ParseComServer.ParseComError parseComError = new Gson().fromJson(jsonResponse, ParseComServer.ParseComError.class);
				throw new Exception("Error [" + parseComError.code + "] - " + parseComError.error );
			}
			JSONObject jsonObject = new JSONObject(jsonResponse);
			// The "results" array is taken out as JSON text and decoded by Gson; the anonymous
			// TypeToken keeps the List<Elemento> element type that a plain class literal would
			// lose.
			agendas = new Gson().fromJson(jsonObject.getString("results"), new TypeToken<List<Elemento>>(){}.getType());
		} catch (IOException  e) {
			e.printStackTrace();
			agendas = new ArrayList<>();
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
		return agendas;
	}

	/**
	 * Same request as getElementos with a where filter, so only objects whose updatedAt is later
	 * than ultimamodificacion come back. The string goes unchanged into the iso field, so it must
	 * already be in the date form the server expects.
	 */
	public List<Elemento> getUltimosElementos(String sessionToken, String ultimamodificacion) {
		// buscar todas las agendas que puede ver el usuario que han cambiado despues de ultimamodificacion
		List<Elemento> agendas;
		HttpClient httpclient = new DefaultHttpClient();
		JSONObject gt = new JSONObject();
		JSONObject updatedAt = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			data.put("__type", "Date");
			data.put("iso", ultimamodificacion);

			// The nesting yields {"updatedAt":{"$gt":{"__type":"Date","iso":ultimamodificacion}}},
			// a typed Date compared with $gt.
			gt.put("$gt", data);
			updatedAt.put("updatedAt", gt);
			// The filter is URL-encoded as UTF-8 because braces, quotes and $ cannot appear raw in
			// a query string.
			String sUpdatedAt = URLEncoder.encode(updatedAt.toString(),"utf-8");
			HttpGet httpGet = new HttpGet(ParseComServer.host() + "/classes/Elemento" + "?where=" + sUpdatedAt);
			for (Header appParseComHeader : ParseComServer.getAppParseComHeaders())
				httpGet.addHeader(appParseComHeader);
			httpGet.addHeader("X-Parse-Session-Token", sessionToken);
			try {
				HttpResponse response = httpclient.execute(httpGet);
				String jsonResponse = EntityUtils.toString(response.getEntity());
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != 200) {
					ParseComServer.ParseComError parseComError = new Gson().fromJson(jsonResponse, ParseComServer.ParseComError.class);
					throw new Exception("Error [" + parseComError.code + "] - " + parseComError.error);
				}
				JSONObject jsonObject = new JSONObject(jsonResponse);
				agendas = new Gson().fromJson(jsonObject.getString("results"), new TypeToken<List<Elemento>>() {
				}.getType());
			} catch (IOException e) {
				e.printStackTrace();
				agendas = new ArrayList<>();
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
		return agendas;
	}

	/**
	 * PUTs the object's JSON to /classes/Elemento/{objectId}. Returns true only on status 200, and
	 * false on any other status or on an IOException.
	 */
	public boolean modifyElemento(String sessionToken, String userObjectId, Elemento aAgenda) {
		boolean updated;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPut httpPut = new HttpPut(ParseComServer.host() + "/classes/Elemento" + "/" + aAgenda.objectId);
		for (Header appParseComHeader : ParseComServer.getAppParseComHeaders())
			httpPut.addHeader(appParseComHeader);
		httpPut.addHeader("X-Parse-Session-Token", sessionToken);
		httpPut.addHeader("Content-Type", "application/json");
		try {
			JSONObject json = aAgenda.toJson();
			JSONObject ACL = new JSONObject();
			JSONObject write = new JSONObject();
			JSONObject writePermission = new JSONObject();
			writePermission.put("read", true);
			writePermission.put("write", true);
			ACL.put(userObjectId, writePermission);
			ACL.put("*", write);
			String jsonString = json.toString();
			StringEntity params = new StringEntity(jsonString, "UTF-8");
			httpPut.setEntity(params);
			try {
				HttpResponse response = httpclient.execute(httpPut);
				String jsonResponse = EntityUtils.toString(response.getEntity());
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					updated = true;
				} else {
					ParseComServer.ParseComError parseComError = new Gson().fromJson(jsonResponse, ParseComServer.ParseComError.class);
					updated=false;
				}
			} catch (IOException  e) {
				e.printStackTrace();
				updated = false;
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
		return updated;
	}

	/**
	 * Creates a new Elemento and returns the objectId from the 201 response. An IOException gives
	 * "" instead, and any other status throws with the server's error code and message.
	 */
	public String putElemento(String sessionToken, String userObjectId, Elemento aAgenda) {
		String id;
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(ParseComServer.host() + "/classes/Elemento");
		for (Header appParseComHeader : ParseComServer.getAppParseComHeaders())
			httpPost.addHeader(appParseComHeader);
		httpPost.addHeader("X-Parse-Session-Token", sessionToken);
		httpPost.addHeader("Content-Type", "application/json");
		try {
			JSONObject json = aAgenda.toJson();
			JSONObject ACL = new JSONObject();
			JSONObject write = new JSONObject();
			JSONObject writePermission = new JSONObject();
			// The ACL gives the given user read and write and maps "*" (everyone) to an empty
			// permission object.
			writePermission.put("read", true);
			writePermission.put("write", true);
			ACL.put(userObjectId, writePermission);
			ACL.put("*", write);
			// The ACL is attached before serialization, so it goes out in the same POST body as
			// the object fields.
			json.put("ACL", ACL);
			String jsonString = json.toString();
			StringEntity params = new StringEntity(jsonString, "UTF-8");
			httpPost.setEntity(params);
			try {
				HttpResponse response = httpclient.execute(httpPost);
				String jsonResponse = EntityUtils.toString(response.getEntity());
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != 201) {
					ParseComServer.ParseComError parseComError = new Gson().fromJson(jsonResponse, ParseComServer.ParseComError.class);
					throw new Exception("Error [" + parseComError.code + "] - " + parseComError.error );
				}
				NewObject newObject = new Gson().fromJson(jsonResponse, NewObject.class);
				id = newObject.objectId;
			} catch (IOException  e) {
				e.printStackTrace();
				id = "";
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
		return id;
	}

	// Rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
