package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.File;
import java.util.HashMap;

/**
 * Stored form of the theme table's package and URL columns (package_name, package_url,
 * image_url): the bytes of the text in Base64. An instance also loads and keeps the preview images
 * of the themes, which lie in files/styleimage/.
 */
public class BytesCodec {

	private Context context;

	/** Preview images already loaded, by theme package. */
	private HashMap<String, Drawable> images = new HashMap<String, Drawable>();

	public BytesCodec(Context context) {
		this.context = context;
	}

	/** The stored form of the given bytes. */
	public static byte[] encode(byte[] data) {
		return Base64.encode(data, Base64.NO_WRAP);
	}

	/** The bytes a stored value was made from. */
	public static byte[] decode(byte[] data) {
		return Base64.decode(data, Base64.NO_WRAP);
	}

	/**
	 * The preview image of a theme, read from files/styleimage/imageName on first use. Returns
	 * null when the image is missing or cannot be read.
	 */
	public synchronized Drawable getThemeImage(String packageName, String imageName) {
		Drawable drawable = images.get(packageName);
		if (null == drawable && null != imageName && null != context) {
			File file = new File(context.getFilesDir().getAbsolutePath() + "/styleimage/", imageName);
			if (file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (null != bitmap) {
					drawable = new BitmapDrawable(context.getResources(), bitmap);
					images.put(packageName, drawable);
				}
			}
		}
		return drawable;
	}

	/** Drops the loaded images; the instance is not used afterwards. */
	public synchronized void release() {
		images.clear();
		context = null;
	}
}
