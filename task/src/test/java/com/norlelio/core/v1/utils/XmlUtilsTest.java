package com.norlelio.core.v1.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.xml.xpath.XPathConstants;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtilsTest {
    /**
     * The &amp; entity must survive parsing and serializing unchanged.
     */
    private static final String XML = "<tree><type>Tree</type><taskTree version=\"2\"><name>A &amp; B</name></taskTree></tree>";

    @Test
    public void roundTripsAndQueries() {
        Document document = XmlUtils.buildDocument(XML);
        // The plain form has no XML declaration and no whitespace between elements.
        assertEquals(XML, XmlUtils.toString(document));
        // By default query returns the text of an element or attribute as a String.
        assertEquals("Tree", XmlUtils.query(document, "/tree/type"));
        assertEquals("2", XmlUtils.query(document, "/tree/taskTree/@version"));
        // A relative path also resolves from the document node.
        Node taskTree = (Node) XmlUtils.query(document, "tree/taskTree", XPathConstants.NODE);
        // Serializing one node writes only its subtree.
        assertEquals("<taskTree version=\"2\"><name>A &amp; B</name></taskTree>", XmlUtils.toString(taskTree));
        // With an indent of 4, each element goes on its own line and the output ends with a
        // newline. Line endings are normalized because they may come out as \r\n.
        assertEquals("""
            <tree>
                <type>Tree</type>
                <taskTree version="2">
                    <name>A &amp; B</name>
                </taskTree>
            </tree>
            """, XmlUtils.toString(document, 4).replace("\r\n", "\n"));

        // A detached element serializes too.
        Document empty = XmlUtils.newDocument();
        Element inputs = empty.createElement("inputs");
        inputs.setAttribute("id", "1");
        // With no children, the element is written as a self-closing tag.
        assertEquals("<inputs id=\"1\"/>", XmlUtils.toString(inputs));
    }

    @Test
    public void missingNodesAndBadXml() {
        Document document = XmlUtils.buildDocument(XML);
        // A missing path gives an empty string for text, null for NODE and an empty NodeList for
        // NODESET.
        assertEquals("", XmlUtils.query(document, "/tree/status"));
        assertNull(XmlUtils.query(document, "/tree/status", XPathConstants.NODE));
        assertEquals(0, ((NodeList) XmlUtils.query(document, "/tree/status", XPathConstants.NODESET)).getLength());
        // Malformed XML raises an unchecked exception, not a checked parser exception.
        assertThrows(RuntimeException.class, () -> XmlUtils.buildDocument("<tree>"));
    }
}
