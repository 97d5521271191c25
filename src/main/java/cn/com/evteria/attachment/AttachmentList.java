package cn.com.evteria.attachment;

import android.content.Context;
import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.ContactInfo;
import unnamed.DataBlock;
import unnamed.FileRegistry;
import unnamed.HttpException;
import unnamed.PropertyAccessor;
import unnamed.Resource;
import unnamed.SettingsWrapper;

/**
 * The slideshow of an MMS: its slides in order and the layout they share. It is read from a
 * message body (following the body's SMIL part when there is one) and turned back into a body,
 * with a SMIL part built by DocumentFactory, when the message is stored.
 */
public class AttachmentList {
    /** The largest message the MMSC takes, in bytes. */
    public static final int MAX_MESSAGE_SIZE = 300 * 1024;

    private final Context context;
    private final ArrayList<Attachment> slides = new ArrayList<Attachment>();
    private SlideLayout layout;
    private int nextId;

    public AttachmentList(Context context) {
        this.context = context;
        this.layout = new SlideLayout();
    }

    /** A slideshow of one slide holding an empty text. */
    public static AttachmentList createNew(Context context) {
        AttachmentList list = new AttachmentList(context);
        Attachment slide = new Attachment();
        slide.add(new AttachmentContent(context, list.newSrc("text", "txt"), ""));
        list.add(slide);
        return list;
    }

    /** Reads the slideshow of the stored message at uri. */
    public static AttachmentList fromUri(Context context, Uri uri) throws HttpException {
        SettingsWrapper pdu = ContactInfo.getInstance(context).load(uri, false);
        if (!(pdu instanceof PropertyAccessor)) {
            throw new HttpException("Not a multimedia message: " + uri);
        }
        return create(context, ((PropertyAccessor) pdu).getTarget());
    }

    /** Builds the slideshow of a message body. */
    public static AttachmentList create(Context context, FileRegistry body) {
        AttachmentList list = new AttachmentList(context);
        if (body == null) {
            return list;
        }
        Resource smil = null;
        for (int i = 0; i < body.size(); i++) {
            if ("application/smil".equalsIgnoreCase(body.get(i).getContentTypeString())) {
                smil = body.get(i);
                break;
            }
        }
        boolean parsed = false;
        if (smil != null) {
            try {
                parsed = list.readSmil(textOf(context, smil), body);
            } catch (Exception e) {
                parsed = false;
                list.slides.clear();
            }
        }
        if (!parsed) {
            list.readParts(body);
        }
        return list;
    }

    // ---- reading ----

    private boolean readSmil(String smil, FileRegistry body) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(smil));
        SlideLayout parsedLayout = null;
        Attachment slide = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName().toLowerCase(Locale.US);
                if (tag.equals("root-layout")) {
                    parsedLayout = new SlideLayout(length(parser.getAttributeValue(null, "width"), SlideLayout.DEFAULT_WIDTH),
                            length(parser.getAttributeValue(null, "height"), SlideLayout.DEFAULT_HEIGHT));
                } else if (tag.equals("region")) {
                    if (parsedLayout == null) {
                        parsedLayout = new SlideLayout(SlideLayout.DEFAULT_WIDTH, SlideLayout.DEFAULT_HEIGHT);
                    }
                    String id = parser.getAttributeValue(null, "id");
                    if (id != null) {
                        Region region = new Region(id,
                                length(parser.getAttributeValue(null, "left"), 0, parsedLayout.getWidth()),
                                length(parser.getAttributeValue(null, "top"), 0, parsedLayout.getHeight()),
                                length(parser.getAttributeValue(null, "width"), parsedLayout.getWidth(), parsedLayout.getWidth()),
                                length(parser.getAttributeValue(null, "height"), parsedLayout.getHeight(), parsedLayout.getHeight()));
                        String fit = parser.getAttributeValue(null, "fit");
                        if (fit != null) {
                            region.setFit(fit);
                        }
                        parsedLayout.setRegion(region);
                    }
                } else if (tag.equals("par")) {
                    slide = new Attachment();
                    slide.setDuration(time(parser.getAttributeValue(null, "dur")));
                    slides.add(slide);
                } else if (slide != null && (tag.equals("img") || tag.equals("text") || tag.equals("audio")
                        || tag.equals("video") || tag.equals("ref"))) {
                    String src = parser.getAttributeValue(null, "src");
                    Resource part = find(body, src);
                    if (part != null) {
                        String name = part.getDisplayName();
                        AttachmentContent content = contentOf(part, name != null ? name
                                : src.startsWith("cid:") ? src.substring(4) : src);
                        if (content != null) {
                            slide.add(content);
                        }
                    }
                }
            }
        }
        if (slides.isEmpty()) {
            return false;
        }
        if (parsedLayout != null) {
            layout = parsedLayout;
        }
        return true;
    }

    /** Without SMIL: a new slide starts whenever the current one already has an item of that kind. */
    private void readParts(FileRegistry body) {
        Attachment slide = null;
        for (int i = 0; i < body.size(); i++) {
            Resource part = body.get(i);
            String src = part.getDisplayName();
            AttachmentContent content = contentOf(part, src == null ? "part" + i : src);
            if (content == null) {
                continue;
            }
            boolean taken = slide != null && ((content.isText() && slide.hasText())
                    || ((content.getKind() == AttachmentContent.KIND_IMAGE || content.getKind() == AttachmentContent.KIND_VIDEO)
                            && (slide.hasImage() || slide.hasVideo()))
                    || (content.getKind() == AttachmentContent.KIND_AUDIO && slide.hasAudio()));
            if (slide == null || taken) {
                slide = new Attachment();
                slides.add(slide);
            }
            slide.add(content);
        }
    }

    private AttachmentContent contentOf(Resource part, String src) {
        String type = part.getContentTypeString();
        int kind = AttachmentContent.kindOf(type);
        if (kind < 0) {
            return null;
        }
        if (src == null) {
            src = newSrc("part", "dat");
        }
        if (kind == AttachmentContent.KIND_TEXT) {
            return new AttachmentContent(context, src, textOf(context, part));
        }
        int size = part.getData() != null ? part.getData().length : measure(part.getDataUri());
        return new AttachmentContent(context, type, src, part.getDataUri(), size);
    }

    private static Resource find(FileRegistry body, String src) {
        if (src == null) {
            return null;
        }
        if (src.startsWith("cid:")) {
            Resource r = body.getByTag(src.substring(4));
            if (r != null) {
                return r;
            }
            src = src.substring(4);
        }
        Resource r = body.getByPath(src);
        if (r == null) {
            r = body.getByName(src);
        }
        if (r == null) {
            r = body.getByChecksum(src);
        }
        if (r == null) {
            r = body.getByTag(src);
        }
        return r;
    }

    private static String textOf(Context context, Resource part) {
        byte[] data = part.getData();
        if (data == null && part.getDataUri() != null) {
            data = readAll(context, part.getDataUri());
        }
        if (data == null) {
            return "";
        }
        return new DataBlock(part.getCharset() == 0 ? DataBlock.CHARSET_UTF_8 : part.getCharset(), data).getString();
    }

    private static byte[] readAll(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /** Bytes behind uri, or 0 when it cannot be read. */
    int measure(Uri uri) {
        if (uri == null) {
            return 0;
        }
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return 0;
            }
            int size = 0;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                size += n;
            }
            return size;
        } catch (IOException e) {
            return 0;
        } catch (SecurityException e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /** "50%" of whole, "120px" or "120"; def when absent or unreadable. */
    private static int length(String value, int def, int whole) {
        if (value == null) {
            return def;
        }
        String v = value.trim();
        try {
            if (v.endsWith("%")) {
                return Math.round(Float.parseFloat(v.substring(0, v.length() - 1)) * whole / 100f);
            }
            if (v.endsWith("px")) {
                v = v.substring(0, v.length() - 2);
            }
            return Math.round(Float.parseFloat(v));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int length(String value, int def) {
        return length(value, def, def);
    }

    /** A SMIL clock value ("5000ms", "5s", "5") in milliseconds; 0 when absent. */
    private static int time(String value) {
        if (value == null) {
            return 0;
        }
        String v = value.trim().toLowerCase(Locale.US);
        try {
            if (v.endsWith("ms")) {
                return (int) Float.parseFloat(v.substring(0, v.length() - 2));
            }
            if (v.endsWith("s")) {
                return (int) (Float.parseFloat(v.substring(0, v.length() - 1)) * 1000);
            }
            return (int) (Float.parseFloat(v) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- the model ----

    /** The slide at index, or null when there is none. */
    public Attachment get(int index) {
        if (index < 0 || index >= slides.size()) {
            return null;
        }
        return slides.get(index);
    }

    public int size() {
        return slides.size();
    }

    public void add(Attachment slide) {
        slides.add(slide);
    }

    public void remove(int index) {
        slides.remove(index);
    }

    public Context getContext() {
        return context;
    }

    public SlideLayout getLayout() {
        return layout;
    }

    /** Bytes of all slides. */
    public int getSize() {
        int size = 0;
        for (Attachment slide : slides) {
            size += slide.getSize();
        }
        return size;
    }

    /** A src name not used yet in this slideshow, e.g. "image_2.jpg". */
    public String newSrc(String prefix, String extension) {
        while (true) {
            String src = prefix + "_" + (nextId++) + "." + extension;
            boolean used = false;
            for (Attachment slide : slides) {
                for (AttachmentContent content : slide.getContents()) {
                    used |= src.equals(content.getSrc());
                }
            }
            if (!used) {
                return src;
            }
        }
    }

    /**
     * Makes the slideshow ready to go out: empty texts beside a picture, video or sound are
     * dropped, and slides left with nothing are removed (one slide always stays).
     */
    public void prepareForSend() {
        for (int i = slides.size() - 1; i >= 0; i--) {
            Attachment slide = slides.get(i);
            if (slide.hasText() && slide.getTextPart().isEmpty()
                    && (slide.hasImage() || slide.hasVideo() || slide.hasAudio())) {
                slide.removeText();
            }
            if (slide.getContents().isEmpty() && slides.size() > 1) {
                slides.remove(i);
            }
        }
    }

    /**
     * The message body of this slideshow: its SMIL part first, then every item as a part. The
     * body is handed back with release() once it has been stored.
     */
    public FileRegistry acquire() {
        FileRegistry body = new FileRegistry();
        Resource smil = new Resource();
        smil.setContentType("application/smil".getBytes());
        smil.setPath("smil.xml".getBytes());
        smil.setTag("smil".getBytes());
        smil.setCharset(DataBlock.CHARSET_UTF_8);
        try {
            smil.setData(DocumentFactory.toSmil(this).getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            smil.setData(DocumentFactory.toSmil(this).getBytes());
        }
        body.add(smil);
        for (Attachment slide : slides) {
            for (AttachmentContent content : slide.getContents()) {
                body.add(content.toResource());
            }
        }
        return body;
    }

    /**
     * Takes back a body from acquire() after it was stored: every picture, video or sound now
     * points at its stored part.
     */
    public void release(FileRegistry body) {
        for (Attachment slide : slides) {
            for (AttachmentContent content : slide.getContents()) {
                if (content.isText()) {
                    continue;
                }
                Resource part = body.getByPath(content.getSrc());
                if (part != null && part.getDataUri() != null) {
                    content.setUri(part.getDataUri());
                }
            }
        }
    }
}
