package kd.bos.impt;

/**
 * Host stand-in: what ExcelReader tells about the workbook it reads, sheet by sheet and row by
 * row, in file order.
 */
public abstract class SheetHandler {

    /** A sheet begins (index from 0). */
    public void beginSheet(int sheetIndex, String sheetName) {
    }

    /** One row of the current sheet that holds at least one cell. */
    public abstract void handleRow(ParsedRow row);

    /** The current sheet has ended. */
    public void endSheet(String sheetName) {
    }

    /** The workbook has been read to its end. */
    public void endDocument() {
    }
}
