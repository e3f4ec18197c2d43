package com.milevo.android.models;

import android.util.Log;

import com.vellevan.restclient.RCResponse;
import com.vellevan.restclient.RestClient;
import com.vellevan.restclient.RestResponseListener;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Base of the models. A JSON key names a field, which is set through its setter; save and fetch
 * talk to the model's URL with the session's headers and end in the model's hooks.
 */
public abstract class DataObject implements Serializable {

	public String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public abstract String getURL();

	protected abstract void saveSuccessful();

	protected abstract void saveFailed();

	protected abstract void fetchSuccessful();

	protected abstract void fetchFailed();

	/**
	 * A JSON object is merged into this object and returned as a one-item list; a JSON array gives
	 * a list of new instances of this class. A JSON null gives null.
	 */
	public ArrayList fromJson(String json) {
		ArrayList list = new ArrayList();
		try {
			Object value = new JSONTokener(json).nextValue();
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				for (int i = 0; i < array.length(); i++) {
					DataObject item = getClass().newInstance();
					item.merge(array.getJSONObject(i));
					list.add(item);
				}
			} else if (value instanceof JSONObject) {
				merge((JSONObject) value);
				list.add(this);
			} else {
				return null;
			}
		} catch (Exception e) {
			Log.e("****DATA OBJECT", "fromJson: " + e);
		}
		return list;
	}

	private void merge(JSONObject json) throws Exception {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.isNull(key) ? null : json.get(key);
			Method setter = setter("set" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
			if (setter != null)
				setter.invoke(this, convert(value, setter.getParameterTypes()[0]));
		}
	}

	private Method setter(String name) {
		Method found = null;
		for (Method m : getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == 1) {
				if (m.getParameterTypes()[0] == String.class)
					return m;
				found = m;
			}
		}
		return found;
	}

	private static Object convert(Object value, Class<?> type) throws ParseException {
		if (value == null)
			return null;
		if (type == String.class)
			return String.valueOf(value);
		if (type == Boolean.class || type == boolean.class)
			return value instanceof Boolean ? value : Boolean.valueOf(String.valueOf(value));
		if (type == Integer.class || type == int.class)
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value));
		if (type == Long.class || type == long.class)
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
		if (type == Date.class)
			return parseDate(String.valueOf(value));
		return type.isInstance(value) ? value : null;
	}

	static Date parseDate(String value) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(value.length() > 10 ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd");
		// A timestamp ends in Z (UTC); a date alone is a day in the phone's zone, as the app writes it.
		if (value.length() > 10)
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(value);
	}

	/**
	 * The fields as strings, transient, static and empty ones left out.
	 */
	public Map toMap() {
		Map<String, String> map = new HashMap<String, String>();
		for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if ((f.getModifiers() & (Modifier.TRANSIENT | Modifier.STATIC)) != 0)
					continue;
				try {
					f.setAccessible(true);
					Object value = f.get(this);
					if (value != null)
						map.put(f.getName(), String.valueOf(value));
				} catch (IllegalAccessException e) {
					Log.e("****DATA OBJECT", "toMap: " + e);
				}
			}
		}
		return map;
	}

	private static String path(String url, String id) {
		return url + (url.endsWith("/") ? "" : "/") + id + "/";
	}

	/**
	 * The session's username and API key, as the server's headers.
	 */
	protected static Map<String, String> sessionHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("username", Session.currentSession().getUsername());
		headers.put("apikey", Session.currentSession().getApi_key());
		return headers;
	}

	/**
	 * Posts the fields to getURL(), or to getURL()/{id}/ once the object has an id. The answer is
	 * merged in before the success hook runs.
	 */
	public void save() {
		final DataObject object = this;
		RestClient client = RestClient.sharedClient();
		client.setHeaders(sessionHeaders());
		String url = id == null ? getURL() : path(getURL(), id);
		client.post(url, toMap(), new RestResponseListener() {
			public void processResponse(RCResponse response) {
				if (response.getStatus_code() == 200) {
					if (response.getContent().trim().length() > 0)
						object.fromJson(response.getContent());
					object.saveSuccessful();
				} else {
					object.saveFailed();
				}
			}
		});
	}

	/**
	 * Returns a new object of the class at once; it is filled from getURL()/{id}/ later, and its
	 * fetch hook tells of the result.
	 */
	public static DataObject fetch(Class<? extends DataObject> type, int id) {
		final DataObject object;
		try {
			object = type.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		object.setId(String.valueOf(id));
		RestClient client = RestClient.sharedClient();
		client.setHeaders(sessionHeaders());
		client.get(path(object.getURL(), object.getId()), new HashMap<String, String>(), new RestResponseListener() {
			public void processResponse(RCResponse response) {
				if (response.getStatus_code() == 200 && object.fromJson(response.getContent()) != null) {
					object.fetchSuccessful();
				} else {
					object.fetchFailed();
				}
			}
		});
		return object;
	}
}
