package unnamed;

import android.net.Uri;

/**
 * One part of an MMS body: its content type and character set, the part headers that name it
 * (Content-ID, Content-Location, the name parameter and the file name) and its data, held either
 * in memory or at a content URI.
 */
public class Resource {
    private byte[] tag;
    private byte[] path;
    private byte[] name;
    private byte[] checksum;
    private byte[] contentType;
    private byte[] disposition;
    private int charset;
    private byte[] data;
    private Uri dataUri;

    public Resource() {
    }

    /** Content-ID, without the angle brackets. */
    public byte[] getTag() {
        return tag;
    }

    public void setTag(byte[] contentId) {
        if (contentId != null && contentId.length > 1 && contentId[0] == '<'
                && contentId[contentId.length - 1] == '>') {
            byte[] inner = new byte[contentId.length - 2];
            System.arraycopy(contentId, 1, inner, 0, inner.length);
            contentId = inner;
        }
        tag = contentId;
    }

    /** Content-Location. */
    public byte[] getPath() {
        return path;
    }

    public void setPath(byte[] contentLocation) {
        path = contentLocation;
    }

    /** The name parameter of the content type. */
    public byte[] getName() {
        return name;
    }

    public void setName(byte[] name) {
        this.name = name;
    }

    /** The file name of the Content-Disposition. */
    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] filename) {
        checksum = filename;
    }

    public byte[] getContentType() {
        return contentType;
    }

    public void setContentType(byte[] contentType) {
        this.contentType = contentType;
    }

    public byte[] getDisposition() {
        return disposition;
    }

    public void setDisposition(byte[] disposition) {
        this.disposition = disposition;
    }

    public int getCharset() {
        return charset;
    }

    public void setCharset(int charset) {
        this.charset = charset;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Uri getDataUri() {
        return dataUri;
    }

    public void setDataUri(Uri uri) {
        dataUri = uri;
    }

    /** The content type as text, or null. */
    public String getContentTypeString() {
        return contentType == null ? null : new String(contentType);
    }

    /** The first of Content-Location, name, file name and Content-ID that is set. */
    public String getDisplayName() {
        byte[] b = path != null ? path : name != null ? name : checksum != null ? checksum : tag;
        return b == null ? null : new String(b);
    }
}
