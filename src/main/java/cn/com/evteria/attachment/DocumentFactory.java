package cn.com.evteria.attachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.Listener;
import unnamed.NodeResolver;
import unnamed.Scoring;
import unnamed.XmlElement;

/**
 * Builds the SMIL presentation of a slideshow: as SMIL text for the message body, and as a
 * document the slideshow player plays.
 */
public final class DocumentFactory {
    private DocumentFactory() {
    }

    /** The playable document of the slideshow, with the slides and layout as they are now. */
    public static SlideDocument createDocument(AttachmentList model) {
        ArrayList<Attachment> slides = new ArrayList<Attachment>(model.size());
        for (int i = 0; i < model.size(); i++) {
            slides.add(model.get(i));
        }
        return new SlideDocument(slides, model.getLayout());
    }

    /** The SMIL text of the slideshow: the layout's two regions and one par per slide. */
    public static String toSmil(AttachmentList model) {
        SlideLayout layout = model.getLayout();
        StringBuilder sb = new StringBuilder(512);
        sb.append("<smil><head><layout>");
        sb.append("<root-layout width=\"").append(layout.getWidth()).append("px\" height=\"")
                .append(layout.getHeight()).append("px\"/>");
        appendRegion(sb, layout.getLeftRegion());
        appendRegion(sb, layout.getRightRegion());
        sb.append("</layout></head><body>");
        for (int i = 0; i < model.size(); i++) {
            Attachment slide = model.get(i);
            sb.append("<par dur=\"").append(slide.getDuration()).append("ms\">");
            for (AttachmentContent content : slide.getContents()) {
                String tag;
                String region = null;
                switch (content.getKind()) {
                case AttachmentContent.KIND_TEXT:
                    tag = "text";
                    region = SlideLayout.TEXT_REGION_ID;
                    break;
                case AttachmentContent.KIND_IMAGE:
                    tag = "img";
                    region = SlideLayout.IMAGE_REGION_ID;
                    break;
                case AttachmentContent.KIND_VIDEO:
                    tag = "video";
                    region = SlideLayout.IMAGE_REGION_ID;
                    break;
                default:
                    tag = "audio";
                    break;
                }
                sb.append('<').append(tag).append(" src=\"").append(escape(content.getSrc())).append('"');
                if (region != null) {
                    sb.append(" region=\"").append(region).append('"');
                }
                sb.append("/>");
            }
            sb.append("</par>");
        }
        sb.append("</body></smil>");
        return sb.toString();
    }

    private static void appendRegion(StringBuilder sb, Region region) {
        if (region == null) {
            return;
        }
        sb.append("<region id=\"").append(escape(region.getId())).append("\" left=\"").append(region.getLeft())
                .append("px\" top=\"").append(region.getTop()).append("px\" width=\"").append(region.getWidth())
                .append("px\" height=\"").append(region.getHeight()).append("px\" fit=\"")
                .append(escape(region.getFit())).append("\"/>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A slideshow as the player sees it. Receivers registered with onResult are told about the
     * document's events; findElement makes a new event of a type.
     */
    public static final class SlideDocument implements Listener, NodeResolver, Scoring.Timeline {
        private final List<Attachment> slides;
        private final SlideLayout layout;
        private final HashMap<String, ArrayList<Receiver>> capturing = new HashMap<String, ArrayList<Receiver>>();
        private final HashMap<String, ArrayList<Receiver>> bubbling = new HashMap<String, ArrayList<Receiver>>();

        SlideDocument(List<Attachment> slides, SlideLayout layout) {
            this.slides = slides;
            this.layout = layout;
        }

        public SlideLayout getLayout() {
            return layout;
        }

        public Attachment getSlide(int index) {
            return slides.get(index);
        }

        public int getSlideCount() {
            return slides.size();
        }

        public int getSlideDuration(int index) {
            return slides.get(index).getDuration();
        }

        public void onResult(String type, Receiver receiver, boolean capture) {
            HashMap<String, ArrayList<Receiver>> map = capture ? capturing : bubbling;
            ArrayList<Receiver> list = map.get(type);
            if (list == null) {
                list = new ArrayList<Receiver>();
                map.put(type, list);
            }
            if (!list.contains(receiver)) {
                list.add(receiver);
            }
        }

        public XmlElement findElement(String type) {
            XmlElement event = new XmlElement(type);
            event.setTarget(this);
            return event;
        }

        public void dispatch(XmlElement event) {
            ArrayList<Receiver> all = new ArrayList<Receiver>();
            ArrayList<Receiver> list = capturing.get(event.getType());
            if (list != null) {
                all.addAll(list);
            }
            list = bubbling.get(event.getType());
            if (list != null) {
                all.addAll(list);
            }
            for (Receiver receiver : all) {
                receiver.onEvent(event);
            }
        }
    }
}
