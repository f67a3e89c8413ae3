/*
 * Holds the output file and total page count at the end of output; both are filled through setters
 * after construction, so prtAttach is null and pageTotal 0 until set.
 */
package kd.bos.print.core.plugin.event;

import java.io.Serializable;

import kd.bos.print.core.service.PrtAttach;
import kd.sdk.annotation.SdkPublic;

/**
 * 输出结束事件：带输出的文件及总页数
 */
@SdkPublic
public class EndExportEvent implements Serializable {

    private PrtAttach prtAttach;

    private int pageTotal;

    public PrtAttach getPrtAttach() {
        return prtAttach;
    }

    public void setPrtAttach(PrtAttach prtAttach) {
        this.prtAttach = prtAttach;
    }

    public int getPageTotal() {
        return pageTotal;
    }

    public void setPageTotal(int pageTotal) {
        this.pageTotal = pageTotal;
    }
}
