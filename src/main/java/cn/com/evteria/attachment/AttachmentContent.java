package cn.com.evteria.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import unnamed.Resource;

/**
 * One media item of a slide: its text, or the URI of its picture, sound or video, with the
 * content type and the name (src) the SMIL document uses for it.
 */
public class AttachmentContent {
    public static final int KIND_TEXT = 0;
    public static final int KIND_IMAGE = 1;
    public static final int KIND_VIDEO = 2;
    public static final int KIND_AUDIO = 3;

    private static final int THUMBNAIL_MAX = 480;

    private final Context context;
    private final int kind;
    private final String contentType;
    private final String src;
    private Uri uri;
    private String text;
    private int size;
    private Bitmap bitmap;

    /** A text item. */
    public AttachmentContent(Context context, String src, String text) {
        this.context = context;
        this.kind = KIND_TEXT;
        this.contentType = "text/plain";
        this.src = src;
        setText(text);
    }

    /** A picture, sound or video item stored at uri. */
    public AttachmentContent(Context context, String contentType, String src, Uri uri, int size) {
        this.context = context;
        this.contentType = contentType;
        this.kind = kindOf(contentType);
        this.src = src;
        this.uri = uri;
        this.size = size;
    }

    /** KIND_* of a content type, or -1 when a slide cannot hold it. */
    public static int kindOf(String contentType) {
        if (contentType == null) {
            return -1;
        }
        String t = contentType.toLowerCase(Locale.US);
        if (t.startsWith("text/")) {
            return KIND_TEXT;
        } else if (t.startsWith("image/")) {
            return KIND_IMAGE;
        } else if (t.startsWith("video/")) {
            return KIND_VIDEO;
        } else if (t.startsWith("audio/") || t.equals("application/ogg")) {
            return KIND_AUDIO;
        }
        return -1;
    }

    public int getKind() {
        return kind;
    }

    public boolean isText() {
        return kind == KIND_TEXT;
    }

    public boolean isImage() {
        return kind == KIND_IMAGE;
    }

    public String getContentType() {
        return contentType;
    }

    public String getSrc() {
        return src;
    }

    public Uri getUri() {
        return uri;
    }

    void setUri(Uri uri) {
        this.uri = uri;
    }

    /** Size in bytes (for text, its UTF-8 length). */
    public int getSize() {
        return size;
    }

    public String getText() {
        return text;
    }

    public void setText(CharSequence value) {
        text = value == null ? "" : value.toString();
        try {
            size = text.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            size = text.length();
        }
    }

    public boolean isEmpty() {
        return text == null || text.length() == 0;
    }

    /**
     * The picture, scaled down to at most 480 pixels a side; null when this is no picture or it
     * cannot be read.
     */
    public Bitmap getBitmap() {
        if (kind != KIND_IMAGE || uri == null) {
            return null;
        }
        if (bitmap == null) {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                decode(bounds);
                int sample = 1;
                while (bounds.outWidth / sample > THUMBNAIL_MAX || bounds.outHeight / sample > THUMBNAIL_MAX) {
                    sample *= 2;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                bitmap = decode(options);
            } catch (IOException e) {
                bitmap = null;
            }
        }
        return bitmap;
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /** The body part for this item: text in UTF-8, any other kind by its URI. */
    Resource toResource() {
        Resource part = new Resource();
        part.setContentType(contentType.getBytes());
        part.setPath(src.getBytes());
        int dot = src.lastIndexOf('.');
        part.setTag((dot > 0 ? src.substring(0, dot) : src).getBytes());
        if (kind == KIND_TEXT) {
            part.setCharset(106);
            try {
                part.setData(text.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                part.setData(text.getBytes());
            }
        } else {
            part.setDataUri(uri);
        }
        return part;
    }
}
