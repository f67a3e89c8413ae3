package kd.bos.form.plugin.print;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.lowagie.text.pdf.parser.SimpleTextExtractingPdfContentStreamProcessor;

import host.HostDb;
import host.HostRunner;
import kd.bos.fileservice.FileServiceFactory;

/**
 * The example input examples/print-select.json of the print-from-a-bill tests, loaded as the host
 * runner loads it (bills 1001 and 1002, customers C001 and C002, print count 0; new template
 * demo_tpl_salebill, the default, and old one demo_oldtpl_salebill: record 1000000000000502,
 * create org 100001, strategy "1"; user 1001 on orgs 100000, 100001), and readers of the results.
 */
public final class PrintSelectExample {

    /** Settings, then the example's definitions and rows (each call: back to the input). */
    public static void load() throws Exception {
        HostRunner.loadSettings("host.properties");
        // again each time: other tests register other definitions of the same demo forms
        HostRunner.loadInput("examples/print-select.json");
    }

    /** The rows of a query (or nothing for another statement), each its columns joined by "|". */
    public static List<String> sql(String sql, Object... params) throws Exception {
        List<String> result = new ArrayList<>();
        try (Connection con = HostDb.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    while (rs.next()) {
                        String row = rs.getString(1);
                        for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                            row += "|" + rs.getString(i);
                        }
                        result.add(row);
                    }
                }
            }
        }
        return result;
    }

    /** The text of a stored PDF, page by page, with that of the form XObjects where bodies are painted. */
    public static List<String> pageTexts(String filePath) throws Exception {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(filePath)) {
            return pageTexts(org.apache.commons.io.IOUtils.toByteArray(in));
        }
    }

    /** The text of a PDF, page by page: the page's own content and its form XObjects. */
    public static List<String> pageTexts(byte[] pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        List<String> pages = new ArrayList<>();
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            StringBuilder text = new StringBuilder(new PdfTextExtractor(reader).getTextFromPage(i)).append('\n');
            appendFormTexts(reader.getPageN(i).getAsDict(PdfName.RESOURCES), text);
            pages.add(text.toString());
        }
        reader.close();
        return pages;
    }

    private static void appendFormTexts(PdfDictionary resources, StringBuilder text) throws Exception {
        PdfDictionary xObjects = resources == null ? null : resources.getAsDict(PdfName.XOBJECT);
        if (xObjects == null) {
            return;
        }
        for (Object key : xObjects.getKeys()) {
            PdfObject object = PdfReader.getPdfObject(xObjects.get((PdfName) key));
            if (object instanceof PRStream && PdfName.FORM.equals(((PRStream) object).getAsName(PdfName.SUBTYPE))) {
                PdfDictionary formResources = ((PRStream) object).getAsDict(PdfName.RESOURCES);
                SimpleTextExtractingPdfContentStreamProcessor p = new SimpleTextExtractingPdfContentStreamProcessor();
                p.processContent(PdfReader.getStreamBytes((PRStream) object), formResources == null ? resources : formResources);
                text.append(p.getResultantText()).append('\n');
                appendFormTexts(formResources, text);
            }
        }
    }
}
