package com.dornemex.bos.ctrl.reportone.r1.print.config;

import java.io.InputStream;

/**
 * Host stand-in: the old engine's node configuration: which template controls it prints, as
 * what, and with which exporter (resource nodes.xml beside this class).
 */
public final class R1PrintConfigReader {

    private R1PrintConfigReader() {
    }

    /** A new stream of the node configuration; the caller closes it. */
    public static InputStream getNodes() {
        return R1PrintConfigReader.class.getResourceAsStream("nodes.xml");
    }
}
