package com.torrotix.cm.scanner;

import com.torrotix.cm.variance.Entry;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads the XML file named by the "filePath" property into attributes of the given entry. Each
 * element with non-blank text gives an attribute named by its path from the root, e.g.
 * /server/port, and each XML attribute one named path/@name. Repeated siblings of the same name
 * carry their position, e.g. /server/connector[2]/@port.
 */
public class XMLScanner
extends AbstractScanner {

    public final static String FILE_PATH = "filePath";

    public void scan(Entry entry)
    throws IOException {
        File file = new File(getProperty(FILE_PATH));
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        }
        catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Could not parse " + file.getAbsolutePath(), e);
        }
        addElement(entry, root, "/" + root.getTagName());
    }

    private void addElement(Entry entry, Element element, String path) {
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            entry.addAttribute(path + "/@" + attr.getName(), attr.getValue());
        }

        StringBuilder text = new StringBuilder();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                addElement(entry, (Element) child, path + "/" + stepName((Element) child));
            }
            else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        if (text.toString().trim().length() > 0) {
            entry.addAttribute(path, text.toString().trim());
        }
    }

    /**
     * The element's name, followed by its 1-based position among same-named siblings when it has
     * any.
     */
    private String stepName(Element element) {
        String name = element.getTagName();
        int position = 0;
        int count = 0;
        for (Node n = element.getParentNode().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).getTagName().equals(name)) {
                count++;
                if (n == element) {
                    position = count;
                }
            }
        }
        return count > 1 ? name + "[" + position + "]" : name;
    }
}
