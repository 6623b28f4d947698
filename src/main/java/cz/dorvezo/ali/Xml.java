package cz.dorvezo.ali;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * One element of an XML document, read and written with the platform's DOM parser. Values are
 * kept either as attributes or as the text of child elements.
 */
public class Xml {
    private final Element mElement;

    private Xml(Element element) {
        mElement = element;
    }

    /**
     * @return the root element of the file, or null when it is missing or can't be parsed.
     */
    public static Xml load(File file) {
        try {
            return new Xml(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the root element of a new, empty document.
     */
    public static Xml create(String name) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.appendChild(document.createElement(name));
        return new Xml(document.getDocumentElement());
    }

    public String getName() {
        return mElement.getTagName();
    }

    /**
     * @return the text inside this element.
     */
    public String getValue() {
        return mElement.getTextContent();
    }

    /**
     * @return the child elements, in document order.
     */
    public Xml[] getChildren() {
        List<Xml> children = new ArrayList<>();
        for (Node node = mElement.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add(new Xml((Element) node));
            }
        }
        return children.toArray(new Xml[0]);
    }

    public Xml addChild(String name) {
        return new Xml((Element) mElement.appendChild(mElement.getOwnerDocument().createElement(name)));
    }

    /**
     * Removes the children of that name and adds one holding the value as its text.
     */
    public void replaceChild(String name, String value) {
        for (Xml child : getChildren()) {
            if (child.getName().equals(name)) {
                mElement.removeChild(child.mElement);
            }
        }
        addChild(name).mElement.setTextContent(value);
    }

    /**
     * @return the text of the first child of that name, or null when there is none.
     */
    public String getChildValue(String name) {
        for (Xml child : getChildren()) {
            if (child.getName().equals(name)) {
                return child.getValue();
            }
        }
        return null;
    }

    /**
     * @return the attribute's value, or null when the element has no such attribute.
     */
    public String getAttribute(String name) {
        return mElement.hasAttribute(name) ? mElement.getAttribute(name) : null;
    }

    public void setAttribute(String name, String value) {
        mElement.setAttribute(name, value);
    }

    /**
     * Writes the whole document this element belongs to.
     */
    public void save(File file) throws Exception {
        TransformerFactory.newInstance().newTransformer()
                .transform(new DOMSource(mElement.getOwnerDocument()), new StreamResult(file));
    }

    /**
     * The document is read whole by load and written whole by save, so no file stays open and
     * there is nothing to release.
     */
    public void close() {
    }
}
