package com.dornemex.bos.ctrl.reportone.r1.common.designercore.gui.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.dornemex.bos.ctrl.reportone.r1.common.designercore.model.io.NodeXmlTrans;

/**
 * Host stand-in: reads the old engine's node configuration
 * ({@code <nodes><node control=".." kind=".." exporter=".."/></nodes>}) into its transform chain.
 */
public final class ToolboxLoader {

    private ToolboxLoader() {
    }

    /** The chain's links (NodeXmlTrans), in the order of the configuration. */
    public static ArrayList<NodeXmlTrans> createXmlTransChain(InputStream nodes) throws IOException {
        if (nodes == null) {
            throw new IOException("print node configuration missing");
        }
        Document doc;
        try {
            doc = new SAXReader().read(nodes);
        } catch (DocumentException e) {
            throw new IOException("print node configuration unreadable", e);
        }
        ArrayList<NodeXmlTrans> chain = new ArrayList<>();
        for (Element node : doc.getRootElement().elements("node")) {
            chain.add(new NodeXmlTrans(node.attributeValue("control"), node.attributeValue("kind"),
                    node.attributeValue("exporter")));
        }
        return chain;
    }
}
