package com.dornemex.bos.ctrl.print.io;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.dornemex.bos.ctrl.common.util.PrintFontUtil;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.StyleAccess;
import com.dornemex.bos.ctrl.swing.KDFont;
import com.lowagie.text.pdf.BaseFont;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.service.PrtFont;

/**
 * Host stand-in: fonts, colours and line breaking of the page writers. Fonts come from the print
 * font library (PrintFontUtil, KDFont); an unknown font name prints in the default font 宋体.
 */
final class PrintFonts {

    private static final Log log = LogFactory.getLog(PrintFonts.class);

    static final int DEFAULT_SIZE = 10;

    private static final Map<String, BaseFont> PDF_FONTS = new ConcurrentHashMap<>();

    private PrintFonts() {
    }

    static int size(StyleAccess s) {
        return s.fontSize == null || s.fontSize <= 0 ? DEFAULT_SIZE : s.fontSize;
    }

    static boolean bold(StyleAccess s) {
        return Boolean.TRUE.equals(s.bold);
    }

    /** The font file of a font name, copied into the tenant font folder; null when none. */
    static File fontFile(String name) {
        List<PrtFont> fonts = PrintFontUtil.getFonts();
        PrtFont font = null;
        PrtFont song = null;
        for (PrtFont f : fonts) {
            if (f.getFontName().equals(name)) {
                font = f;
            }
            if (PrintFontUtil.DEFAULT_FONT_NAME.equals(f.getFontName())) {
                song = f;
            }
        }
        for (PrtFont f : new PrtFont[] {font, song}) {
            if (f != null) {
                File file = PrintFontUtil.downloadFont(f);
                if (file.isFile() && file.length() > 0) {
                    return file;
                }
            }
        }
        return null;
    }

    /** The PDF font of a font name (embedded); Helvetica when no font file is found. */
    static BaseFont pdfFont(String name) {
        String key = name == null ? PrintFontUtil.DEFAULT_FONT_NAME : name;
        return PDF_FONTS.computeIfAbsent(key, k -> {
            File file = fontFile(k);
            try {
                if (file != null) {
                    String path = file.getPath();
                    if (path.toLowerCase().endsWith(".ttc")) {
                        path = path + ",0";
                    }
                    return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                }
                log.error("打印：没有字体文件，使用 Helvetica：" + k);
                return BaseFont.createFont();
            } catch (Exception e) {
                throw new IllegalStateException("打印：字体无法加载 " + k, e);
            }
        });
    }

    /** The AWT font of a style, through KDFont. */
    static Font awtFont(StyleAccess s) {
        int style = (bold(s) ? Font.BOLD : 0) | (Boolean.TRUE.equals(s.italic) ? Font.ITALIC : 0);
        String name = s.fontName == null ? PrintFontUtil.DEFAULT_FONT_NAME : s.fontName;
        Font f = KDFont.loadFontFromJAR(name, style, size(s));
        if (f == null) {
            f = new Font(Font.SANS_SERIF, style, size(s));
        }
        return f.deriveFont(style, (float) size(s));
    }

    /** A colour "#RRGGBB"; the default when unset or unreadable. */
    static Color color(String text, Color def) {
        if (text == null || text.trim().isEmpty()) {
            return def;
        }
        try {
            return Color.decode(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    interface Measure {
        float width(String s);
    }

    /** The lines of a text in a box: one line unless wrapping, then broken to the width. */
    static List<String> lines(String text, boolean wrap, float width, Measure measure) {
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            if (!wrap) {
                lines.add(para);
                continue;
            }
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < para.length(); i++) {
                char c = para.charAt(i);
                if (line.length() > 0 && measure.width(line.toString() + c) > width) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                line.append(c);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
