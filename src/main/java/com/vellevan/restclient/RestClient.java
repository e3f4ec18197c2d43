/*
 * sharedClient gives one lazily built instance, and all callers share its headers and attachments.
 * request, under the instance lock, builds the full URL from baseURL, copies the parameters and
 * takes the staged attachments. It then hands the blocking work to send on an executor thread.
 * send builds the query or body, reads the status and body, and turns any IOException into status
 * 0. The listener runs through the main-thread Handler.
 */
package com.vellevan.restclient;

import android.os.Handler;
import android.os.Looper;

import com.milevo.android.helpers.AppPreferences;
import com.milevo.android.models.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's HTTP client. Each call takes the headers and attachments set on the client when it is
 * made (attachments are used once), runs on a pool thread, and hands its answer to the listener
 * on the main looper. GET parameters go in the query; POST parameters are form-encoded, or sent
 * as multipart/form-data when files are attached.
 */
public class RestClient
{
	private static RestClient shared;

	/**
	 * A cached pool runs requests side by side, so answers can reach listeners in any order.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Stays set for every later call until replaced; setHeaders stores a copy, so later changes to
	 * the caller's map do not leak in.
	 */
	private Map<String, String> headers;
	private Map<String, RCAttachement> attachements;

	public static synchronized RestClient sharedClient()
	{
		if (shared == null)
			shared = new RestClient();
		return shared;
	}

	/**
	 * scheme://host, plus :port unless the port is -1, read from the settings on each call.
	 */
	public static String baseURL()
	{
		AppPreferences prefs = new AppPreferences(Session.currentSession().getContext());
		String url = prefs.getAPIScheme() + "://" + prefs.getAPIHost();
		// The preferences are read on each call, so a changed host or port applies to the next
		// request.
		if (!prefs.getAPIPort().equals("-1"))
			url += ":" + prefs.getAPIPort();
		return url;
	}

	public synchronized void setHeaders(Map<String, String> headers)
	{
		this.headers = headers == null ? null : new HashMap<String, String>(headers);
	}

	public synchronized void setAttachements(Map<String, RCAttachement> attachements)
	{
		this.attachements = attachements == null ? null : new HashMap<String, RCAttachement>(attachements);
	}

	public void get(String path, Map<String, String> params, RestResponseListener listener)
	{
		request("GET", path, params, listener);
	}

	public void post(String path, Map<String, String> params, RestResponseListener listener)
	{
		request("POST", path, params, listener);
	}

	private synchronized void request(final String method, String path, Map<String, String> params, final RestResponseListener listener)
	{
		final String url = baseURL() + path;
		final Map<String, String> callHeaders = headers;
		// Copied as Object values so the background thread works on its own map, unaffected by the
		// caller.
		final Map<String, Object> callParams = params == null ? new HashMap<String, Object>() : new HashMap<String, Object>(params);
		final Map<String, RCAttachement> files = attachements;
		// Cleared so attachments go out with exactly one request; the next call is form-encoded
		// unless new ones are set.
		attachements = null;
		executor.execute(new Runnable() {
			public void run() {
				final RCResponse response = send(method, url, callHeaders, callParams, files);
				mainHandler.post(new Runnable() {
					public void run() {
						listener.processResponse(response);
					}
				});
			}
		});
	}

	private static RCResponse send(String method, String url, Map<String, String> headers, Map<String, Object> params, Map<String, RCAttachement> files)
	{
		HttpURLConnection conn = null;
		try {
			String form = encode(params);
			// GET parameters join the query, using & when the path already has one: "/a?x=1" with
			// {y: 2} gives "/a?x=1&y=2".
			if (method.equals("GET") && form.length() > 0)
				url += (url.contains("?") ? "&" : "?") + form;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			// Header entries with null values are skipped.
			if (headers != null)
				for (Map.Entry<String, String> h : headers.entrySet())
					if (h.getValue() != null)
						conn.setRequestProperty(h.getKey(), h.getValue());
			if (method.equals("POST")) {
				conn.setDoOutput(true);
				byte[] body;
				if (files != null && !files.isEmpty()) {
					// A random boundary makes it unlikely that the separator matches text inside
					// the parts.
					String boundary = "----RCBoundary" + UUID.randomUUID().toString().replace("-", "");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					body = multipart(boundary, params, files);
				} else {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					body = form.getBytes("UTF-8");
				}
				// The whole body is built in memory first, so its exact length is known before
				// streaming.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = conn.getResponseCode();
			// For status 400 and above the body comes from the error stream, since getInputStream
			// throws for error codes. A null stream gives an empty body.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return new RCResponse(status, in == null ? "" : read(in));
		} catch (IOException e) {
			// Network or stream errors become status 0 with an empty body, which callers that
			// check for 200 treat as failure.
			return new RCResponse(0, "");
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String encode(Map<String, Object> params) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> p : params.entrySet()) {
			if (p.getValue() == null)
				continue;
			if (sb.length() > 0)
				sb.append('&');
			// Keys and values are URL-encoded as UTF-8: {"a b": "x&y"} gives "a+b=x%26y".
			sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
		}
		return sb.toString();
	}

	private static byte[] multipart(String boundary, Map<String, Object> params, Map<String, RCAttachement> files) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, Object> p : params.entrySet()) {
			if (p.getValue() == null)
				continue;
			// Multipart field values are written as plain text, not URL-encoded. Each part is a
			// boundary line, a disposition line, a blank line, the value and CRLF.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"\r\n\r\n"
					+ p.getValue() + "\r\n").getBytes("UTF-8"));
		}
		for (Map.Entry<String, RCAttachement> f : files.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"; filename=\""
					+ f.getValue().getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			out.write(f.getValue().getData());
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary carries a trailing "--" to end the body.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
		in.close();
		// The body is decoded as UTF-8 whatever charset the server names.
		return out.toString("UTF-8");
	}
}
