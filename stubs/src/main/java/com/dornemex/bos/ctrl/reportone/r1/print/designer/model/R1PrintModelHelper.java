package com.dornemex.bos.ctrl.reportone.r1.print.designer.model;

import com.dornemex.bos.ctrl.reportone.r1.common.designercore.model.ReportModel;

/**
 * Host stand-in: access to the print settings of a report model.
 */
public final class R1PrintModelHelper {

    private R1PrintModelHelper() {
    }

    /** The model's page (size and margins), changeable in place. */
    public static PrintInfo getPrintInfo(ReportModel model) {
        return model.getPrintInfo();
    }
}
