package com.dornemex.bos.ctrl.reportone.r1.common.designercore.model.io;

import java.util.ArrayList;

import com.dornemex.bos.ctrl.reportone.r1.common.R1Exception;
import com.dornemex.bos.ctrl.reportone.r1.common.designercore.model.ReportModel;

import kd.bos.metadata.form.PrintMetadata;

/**
 * Host stand-in: reads an old-format template into the old engine's report model.
 */
public interface IR1XmlReader {

    /** The transform chain (NodeXmlTrans links) saying which controls the reader takes. */
    void setXmlTransChain(ArrayList xmlTransChain);

    ReportModel fromXml(PrintMetadata metadata, DataXmlTrans dataTrans) throws R1Exception;
}
