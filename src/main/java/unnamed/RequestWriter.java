package unnamed;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Serializes a RequestParams tree to UTF-8 XML text.
 */
public class RequestWriter {

    public String write(RequestParams root) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", null);
        writeElement(serializer, root);
        serializer.endDocument();
        serializer.flush();
        return writer.toString();
    }

    private void writeElement(XmlSerializer serializer, RequestParams element) throws IOException {
        serializer.startTag(null, element.getName());
        if (element.getValue() != null) {
            serializer.text(element.getValue());
        }
        for (int i = 0; i < element.getChildCount(); i++) {
            writeElement(serializer, element.getChild(i));
        }
        serializer.endTag(null, element.getName());
    }
}
