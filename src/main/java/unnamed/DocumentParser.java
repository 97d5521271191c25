package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads XML into a RequestParams tree: one element per tag, its text (trimmed; null when blank)
 * and its child elements. Returns null for a document without a root element.
 */
public class DocumentParser {

    public RequestParams parse(InputStream stream) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        ArrayList<RequestParams> open = new ArrayList<RequestParams>();
        ArrayList<StringBuilder> texts = new ArrayList<StringBuilder>();
        RequestParams root = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                RequestParams element = new RequestParams(parser.getName());
                if (open.isEmpty()) {
                    root = element;
                } else {
                    open.get(open.size() - 1).addChild(element);
                }
                open.add(element);
                texts.add(new StringBuilder());
            } else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                texts.get(texts.size() - 1).append(parser.getText());
            } else if (event == XmlPullParser.END_TAG && !open.isEmpty()) {
                RequestParams element = open.remove(open.size() - 1);
                String text = texts.remove(texts.size() - 1).toString().trim();
                if (text.length() > 0) {
                    element.setText(text);
                }
            }
        }
        return root;
    }
}
