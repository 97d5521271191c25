package cn.com.evteria.weibo.sina;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Posts a status with a picture (statuses/upload, multipart: access_token, status and the picture
 * as JPEG in "pic").
 */
public class PicUploadRequest extends SinaRequest {
	private final String text;
	private final Bitmap bitmap;

	public PicUploadRequest(WeiboPoster poster, Context context, String token, AppConfig config,
			String text, Bitmap bitmap, WeiboPoster.Callback listener) {
		super(poster, context, token, config, listener);
		this.text = text;
		this.bitmap = bitmap;
	}

	@Override
	HttpUriRequest buildRequest() throws Exception {
		String boundary = "----SinaBoundary" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		field(body, boundary, "access_token", token);
		field(body, boundary, "source", config.appKey);
		field(body, boundary, "status", text == null ? "" : text);
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"pic\"; "
				+ "filename=\"pic.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, body);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));

		HttpPost post = new HttpPost(API_URL + "statuses/upload.json");
		post.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
		post.setEntity(new ByteArrayEntity(body.toByteArray()));
		return post;
	}

	private static void field(ByteArrayOutputStream body, String boundary, String name,
			String value) throws Exception {
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
				+ "\"\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
	}
}
