package cn.com.evteria.weibo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * HTTP calls of the Tencent Weibo API. Each returns the response body, or null when the server
 * cannot be reached; a reply other than 200 also gives null.
 */
public class HttpHelper {
	private static final int TIMEOUT = 20000;

	/** POSTs the signed query as a form body. */
	public String httpPost(String url, String query) throws Exception {
		HttpURLConnection conn = open(url);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		byte[] body = query == null ? new byte[0] : query.getBytes("UTF-8");
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
		return read(conn);
	}

	/** GETs url?query. */
	public String httpGet(Context context, String url, String query) throws Exception {
		String full = query == null || query.length() == 0 ? url : url + "?" + query;
		HttpURLConnection conn = open(full);
		conn.setRequestMethod("GET");
		return read(conn);
	}

	/**
	 * POSTs a multipart form: every parameter of the signed query as a field, then the picture as
	 * the file field "pic".
	 */
	public String uploadImage(String url, String query, String fileName, byte[] image)
			throws Exception {
		String boundary = "----WeiboBoundary" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream(image.length + 1024);
		if (query != null && query.length() > 0) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
						+ "\"\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
			}
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\""
				+ fileName + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		body.write(image);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));

		HttpURLConnection conn = open(url);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		try {
			body.writeTo(out);
		} finally {
			out.close();
		}
		return read(conn);
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws Exception {
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
