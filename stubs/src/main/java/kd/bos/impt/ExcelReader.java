package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Host stand-in: the import framework's Excel reader (.xlsx or .xls, read with POI). Cells are
 * given as the text Excel shows (formulas as their cached results); empty rows are skipped.
 */
public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) {
        try (Workbook workbook = WorkbookFactory.create(in)) {
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                Sheet sheet = workbook.getSheetAt(s);
                handler.beginSheet(s, sheet.getSheetName());
                for (Row row : sheet) {
                    Map<Integer, String> cells = new LinkedHashMap<>();
                    for (Cell cell : row) {
                        String text = formatter.formatCellValue(cell, evaluator);
                        if (text != null && !text.trim().isEmpty()) {
                            cells.put(cell.getColumnIndex(), text.trim());
                        }
                    }
                    if (!cells.isEmpty()) {
                        handler.handleRow(new ParsedRow(sheet.getSheetName(), row.getRowNum() + 1, cells));
                    }
                }
                handler.endSheet(sheet.getSheetName());
            }
            handler.endDocument();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
