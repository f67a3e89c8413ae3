package com.dornemex.bos.ctrl.reportone.r1.common.designercore.model.io;

/**
 * Host stand-in: one link of the old engine's transform chain: the template controls of a type
 * become report elements of a kind ("text", "picture", "grid"), exported by an exporter class.
 */
public class NodeXmlTrans {

    private final String controlType;

    private final String kind;

    private final String exporter;

    public NodeXmlTrans(String controlType, String kind, String exporter) {
        this.controlType = controlType;
        this.kind = kind;
        this.exporter = exporter;
    }

    public String getControlType() {
        return controlType;
    }

    public String getKind() {
        return kind;
    }

    public String getExporter() {
        return exporter;
    }
}
