package gov.nih.ncgc.util;

import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML document read into a DOM tree, with lookups by slash-separated element paths. A path
 * names each element from the one it starts at, e.g. "entry/protein/recommendedName"; at each
 * step the first child element of that name is taken.
 */
public class XmlTwig {
    private Document doc;

    public XmlTwig (InputStream is) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature
            ("http://apache.org/xml/features/nonvalidating/load-external-dtd",
             false);
        factory.setExpandEntityReferences(false);
        doc = factory.newDocumentBuilder().parse(is);
    }

    public Document getDocument () { return doc; }

    /**
     * Text of the element at the path from the document's root element, or null.
     */
    public String getElementValue (String path) {
        return getElementValue (doc.getDocumentElement(), path);
    }

    /**
     * Text of the element at the path from e (whose own tag starts the path), or null.
     */
    public static String getElementValue (Element e, String path) {
        Element elm = getElement (e, path);
        return elm != null ? elm.getTextContent() : null;
    }

    /**
     * The element at the path from e (whose own tag starts the path), or null.
     */
    public static Element getElement (Element e, String path) {
        String[] tags = path.split("/");
        if (e == null || !tags[0].equals(e.getTagName())) {
            return null;
        }
        for (int i = 1; i < tags.length && e != null; ++i) {
            e = firstChild (e, tags[i]);
        }
        return e;
    }

    /**
     * Texts of the elements named tag under e.
     */
    public static String[] getElementsAsArray (Element e, String tag) {
        NodeList nodes = e.getElementsByTagName(tag);
        String[] values = new String[nodes.getLength()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = nodes.item(i).getTextContent();
        }
        return values;
    }

    /**
     * Texts of the elements named tag under e, joined by sep.
     */
    public static String getElementsAsText (Element e, String tag, String sep) {
        return String.join(sep, getElementsAsArray (e, tag));
    }

    static Element firstChild (Element e, String tag) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE
                && tag.equals(((Element)n).getTagName())) {
                return (Element)n;
            }
        }
        return null;
    }
}
