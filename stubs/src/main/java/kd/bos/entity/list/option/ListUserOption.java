package kd.bos.entity.list.option;

/**
 * Host stand-in: a list's options: whether exporting with no row selected exports every row, and
 * how rows show (hide the row number, show entry row numbers, show zeros).
 */
public class ListUserOption {

    private boolean defaultExportListAll;
    private boolean hideSeq;
    private boolean showEntrySeq;
    private boolean showZero;

    public boolean isDefaultExportListAll() {
        return defaultExportListAll;
    }

    public void setDefaultExportListAll(boolean defaultExportListAll) {
        this.defaultExportListAll = defaultExportListAll;
    }

    public boolean isHideSeq() {
        return hideSeq;
    }

    public void setHideSeq(boolean hideSeq) {
        this.hideSeq = hideSeq;
    }

    public boolean isShowEntrySeq() {
        return showEntrySeq;
    }

    public void setShowEntrySeq(boolean showEntrySeq) {
        this.showEntrySeq = showEntrySeq;
    }

    public boolean isShowZero() {
        return showZero;
    }

    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }
}
