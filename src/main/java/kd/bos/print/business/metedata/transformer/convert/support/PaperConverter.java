/*
 * Converts a form's print paper settings into a Paper object wrapped in a ConvertResult. ISO names
 * for B4, B5 and A5 are first rewritten on the source object itself to the short names. The five
 * standard sizes A3, A4, A5, B4 and B5 keep their name, and anything else becomes "Custom". Id,
 * direction, name, margins and size are then copied, with numbers read from locale strings.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.form.PrintFormAp;
import kd.bos.print.api.metedata.control.Paper;
import kd.bos.print.business.metedata.transformer.convert.ConversionUtils;
import kd.bos.print.business.metedata.transformer.convert.converter.ConvertResult;

/**
 * 纸张元数据转换
 */
public class PaperConverter {

    public Map<String, String> getConvertPairType() {
        Map<String, String> convertPair = new HashMap<>(2);
        convertPair.put("sourceType", PrintFormAp.class.getName());
        convertPair.put("targetType", Paper.class.getName());
        return convertPair;
    }

    public ConvertResult convert(Object source) {
        PrintFormAp printFormAp = (PrintFormAp) source;
        Paper paper = new Paper();
        ConvertResult convertResult = new ConvertResult<>(paper);
        // The rename is written back into printFormAp, so the caller's object is changed as well.
        String ptype = printFormAp.getPaper();
        if ("iso-b4".equals(ptype)) {
            printFormAp.setPaper("B4");
        } else if ("iso-b5".equals(ptype)) {
            printFormAp.setPaper("B5");
        } else if ("iso-a5".equals(ptype)) {
            printFormAp.setPaper("A5");
        }
        // For example, "iso-b5" is first renamed to "B5" and is then a standard type; "Letter"
        // becomes "Custom".
        if (isDefualtPaperType(printFormAp.getPaper())) {
            paper.setPaperType(printFormAp.getPaper());
        } else {
            paper.setPaperType("Custom");
        }
        paper.setType("Paper");
        paper.setId(printFormAp.getId());
        paper.setPaperDirection(printFormAp.getPaperDirection());
        paper.setName(ConversionUtils.getNameByLocaleString(printFormAp.getName()));
        setMarginAndWH(printFormAp, paper);
        return convertResult;
    }

    private boolean isDefualtPaperType(String paperType) {
        if ("A3".equals(paperType) || "A4".equals(paperType) || "A5".equals(paperType) || "B4".equals(paperType) || "B5".equals(paperType)) {
            return true;
        }
        return false;
    }


    public ConvertResult convert(Object source, ConvertResult convertResult) {
        return null;
    }

    private void setMarginAndWH(PrintFormAp printFormAp, Paper paper) {
        // Margins, width and height are each parsed from their locale strings through
        // getNumByLocaleString.
        paper.setMarginBottom(ConversionUtils.getNumByLocaleString(printFormAp.getMarginBottom()));
        paper.setMarginLeft(ConversionUtils.getNumByLocaleString(printFormAp.getMarginLeft()));
        paper.setMarginRight(ConversionUtils.getNumByLocaleString(printFormAp.getMarginRight()));
        paper.setMarginTop(ConversionUtils.getNumByLocaleString(printFormAp.getMarginTop()));
        paper.setWidth(ConversionUtils.getNumByLocaleString(printFormAp.getWidth()));
        paper.setHeight(ConversionUtils.getNumByLocaleString(printFormAp.getHeight()));
    }
}
