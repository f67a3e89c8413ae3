/*
 * Describes a custom font by display name, code, file suffix and record id, and builds the font's
 * file name from the code and suffix. The three-argument constructor turns the suffix into one
 * that starts with a dot; the setter stores its argument as given.
 */
package kd.bos.print.core.service;

import java.io.Serializable;
import java.util.Locale;

/**
 * 自定义字体类
 *
 */
public class PrtFont implements Serializable {
    private String fontName;

    private String fontCode;

    private String fileSuffix;
    /**
     * ref PrtFont表RcId
     */
    private long rcId;

    /**
     * Leaves the strings null and rcId at 0; setters must fill the code and suffix before
     * getFontFileName is used.
     */
    public PrtFont() {
    }

    public PrtFont(String fontName, String fontCode, String fileSuffix) {
        super();
        this.fontName = fontName;
        this.fontCode = fontCode;
        // fileSuffix must not be null here. Examples: "ttf" becomes ".ttf", "font.ttf" becomes
        // ".ttf", ".otf" is kept as is.
        if (!fileSuffix.startsWith(".")) {
            // 取文件名中的后缀；没有"."时视为纯后缀
            int dotIndex = fileSuffix.lastIndexOf(".");
            fileSuffix = dotIndex >= 0 ? fileSuffix.substring(dotIndex) : "." + fileSuffix;
        }
        this.fileSuffix = fileSuffix;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public String getFontCode() {
        return fontCode;
    }

    public void setFontCode(String fontCode) {
        this.fontCode = fontCode;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    /**
     * No dot is added here, so "ttf" with code "abc" would give "abcttf".
     */
    public void setFileSuffix(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    public long getRcId() {
        return rcId;
    }

    public void setRcId(long rcId) {
        this.rcId = rcId;
    }

    /**
     * 获取字体文件名称
     * @return
     */
    public String getFontFileName() {
        // A null suffix would be appended as the text "null" by string concatenation.
        String fontCode=getFontCode();
        String suffix=getFileSuffix();
        // fontCode must be set. Only the code is trimmed: " Abc " plus ".TTF" gives "abc.ttf".
        // Lowercasing uses Locale.ROOT, so results are the same in every locale.
        String fileName=fontCode.trim()+suffix;
        fileName=fileName.toLowerCase(Locale.ROOT);
        return fileName;
    }
}
