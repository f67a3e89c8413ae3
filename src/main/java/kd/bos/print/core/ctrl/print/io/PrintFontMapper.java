/*
 * Maps AWT fonts used while drawing to embedded Identity-H iText BaseFonts. createInstance loads
 * the names of the font files in the tenant font directory into the inherited DefaultFontMapper
 * tables; awtToPdf then tries those names, then the font-library entry whose name equals the
 * font's logical name, then a per-mapper default font, and finally iText's own mapping. Directory
 * scans are cached in a static map and reused while the directory's file names, sizes and
 * modification times stay the same.
 */
package kd.bos.print.core.ctrl.print.io;

import java.awt.Font;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.dornemex.bos.ctrl.common.util.PrintFontUtil;
import com.dornemex.bos.ctrl.swing.KDFont;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.FontMapper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ExecuteService;
import kd.bos.print.core.service.PrtFont;

/**
 * 把绘制用的 AWT 字体对应到 PDF 字体(内嵌，Identity-H 编码，可输出中文)。
 * <p>
 * 依次按：字体文件中的字体名(租户字体目录 KDFont.getFontFilesDir() 中的字体文件)、
 * 字体库中的字体名(按名字建的字体，如 new KDFont("黑体", ...))找字体文件；
 * 都找不到时用缺省字体(字体服务的缺省字体，否则"宋体")。
 */
public class PrintFontMapper extends DefaultFontMapper {

    private static final Log log = LogFactory.getLog(PrintFontMapper.class);

    /**
     * 字体目录 -> 目录中字体文件的字体名登记，目录内容变化时重读。
     */
    private static final Map<String, FolderNames> FOLDERS = new ConcurrentHashMap<>();

    private final String fontDir;

    /**
     * Built on first need and then reused; when no font could be built it stays null and is tried
     * again on the next call.
     */
    private BaseFont defaultBaseFont;

    private PrintFontMapper(String fontDir) {
        this.fontDir = fontDir;
    }

    /**
     * 按当前租户的字体目录建一个字体映射。
     */
    public static FontMapper createInstance() {
        String dir = KDFont.getFontFilesDir();
        PrintFontMapper mapper = new PrintFontMapper(dir);
        mapper.register();
        return mapper;
    }

    /**
     * Copies the cached directory entries into this mapper's own tables through putName and
     * putAlias, so getBaseFontParameters finds directory fonts by name or alias.
     */
    private void register() {
        FolderNames names = namesOf(fontDir);
        for (Map.Entry<String, BaseFontParameters> e : names.params.entrySet()) {
            putName(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : names.aliases.entrySet()) {
            putAlias(e.getKey(), e.getValue());
        }
    }

    @Override
    public BaseFont awtToPdf(Font font) {
        // A null font skips the name search and goes straight to the default font.
        BaseFont bf = font == null ? null : lookup(font);
        if (bf != null) {
            return bf;
        }
        bf = getDefaultBaseFont();
        if (bf != null) {
            return bf;
        }
        // 没有任何中文字体时退回 iText 的标准字体
        return super.awtToPdf(font == null ? new Font(Font.SERIF, Font.PLAIN, 12) : font);
    }

    private BaseFont lookup(Font font) {
        // Tries five spellings in order (face name, English and Simplified Chinese face names,
        // family, logical name); a name whose file fails to build falls through to the next.
        List<String> names = Arrays.asList(font.getFontName(), font.getFontName(Locale.ENGLISH),
                font.getFontName(Locale.SIMPLIFIED_CHINESE), font.getFamily(), font.getName());
        for (String name : names) {
            BaseFontParameters p = name == null ? null : getBaseFontParameters(name);
            if (p != null) {
                BaseFont bf = create(p.fontName);
                if (bf != null) {
                    return bf;
                }
            }
        }
        // 按名字建的字体(逻辑字体)：到字体库找同名字体的文件
        String logicalName = font.getName();
        // The default font's logical name is resolved through getDefaultBaseFont, not through the
        // font library.
        if (PrintFontUtil.DEFAULT_FONT_NAME.equals(logicalName)) {
            return getDefaultBaseFont();
        }
        // Only the first library entry with a matching name is tried; if its file is still not a
        // file after downloadFont, null is returned and awtToPdf uses the default font.
        for (PrtFont prtFont : PrintFontUtil.getFonts()) {
            if (prtFont.getFontName().equals(logicalName)) {
                File file = new File(fontDir, prtFont.getFontFileName());
                if (!file.isFile()) {
                    file = PrintFontUtil.downloadFont(prtFont);
                }
                return file.isFile() ? create(file.getPath()) : null;
            }
        }
        return null;
    }

    /**
     * 缺省字体：字体服务的缺省字体，没有执行上下文时为"宋体"。
     */
    private BaseFont getDefaultBaseFont() {
        if (defaultBaseFont != null) {
            return defaultBaseFont;
        }
        String name = PrintFontUtil.DEFAULT_FONT_NAME;
        try {
            PrtFont prtFont = ExecuteService.getDefaultFont();
            if (prtFont != null && prtFont.getFontName() != null) {
                name = prtFont.getFontName();
            }
        } catch (RuntimeException e) {
            // 不在打印执行中，用"宋体"
        }
        // 放好字体文件(缺省字体 simsun.ttc 或从字体库下载)
        Font font = KDFont.loadFontFromJAR(name, Font.PLAIN, 12);
        BaseFont bf = null;
        // A non-default name is looked up by face name in a fresh directory scan, which picks up a
        // file added by loading; the default name goes straight to DEFAULT_FONT_FILE.
        if (font != null && !PrintFontUtil.DEFAULT_FONT_NAME.equals(name)) {
            FolderNames names = namesOf(fontDir);
            BaseFontParameters p = names.find(font.getFontName());
            bf = p == null ? null : create(p.fontName);
        }
        // Also the fallback when the configured font cannot be found or built.
        if (bf == null) {
            File song = new File(fontDir, PrintFontUtil.DEFAULT_FONT_FILE);
            if (song.isFile()) {
                bf = create(song.getPath());
            }
        }
        if (bf == null) {
            log.error("打印：没有可用的中文字体，PDF 中的中文将无法显示");
        }
        defaultBaseFont = bf;
        return bf;
    }

    /**
     * 按字体文件建内嵌字体。.ttc 文件取其中第一个字体("文件,0")；文件其实是单个字体时按原路径再试。
     */
    private static BaseFont create(String path) {
        // Failures are logged and give null instead of throwing, which lets callers move on to
        // their next candidate.
        String lower = path.toLowerCase(Locale.ENGLISH);
        try {
            if (lower.endsWith(".ttc")) {
                try {
                    return BaseFont.createFont(path + ",0", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                } catch (Exception e) {
                    return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                }
            }
            return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        } catch (Exception e) {
            log.error("打印：无法建立 PDF 字体 " + path, e);
            return null;
        }
    }

    /**
     * 目录中字体文件的字体名登记；目录内容(文件名、大小、修改时间)不变时沿用上次的结果。
     */
    private static FolderNames namesOf(String dir) {
        // The signature lists each regular file in sorted order as name:length:lastModified;
        // entries; a missing or unreadable directory gives an empty signature and empty tables.
        File folder = new File(dir);
        File[] files = folder.listFiles(File::isFile);
        StringBuilder sb = new StringBuilder();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                sb.append(f.getName()).append(':').append(f.length()).append(':').append(f.lastModified()).append(';');
            }
        }
        String signature = sb.toString();
        FolderNames known = FOLDERS.get(dir);
        if (known != null && known.signature.equals(signature)) {
            return known;
        }
        // A separate DefaultFontMapper parses the directory; every parameter set is switched to
        // Identity-H and embedded so Chinese text can be drawn and the font travels inside the
        // PDF.
        DefaultFontMapper reader = new DefaultFontMapper();
        if (files != null && files.length > 0) {
            reader.insertDirectory(dir);
        }
        Map<String, BaseFontParameters> params = new HashMap<>();
        for (Object e : reader.getMapper().entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
            BaseFontParameters p = (BaseFontParameters) entry.getValue();
            p.encoding = BaseFont.IDENTITY_H;
            p.embedded = BaseFont.EMBEDDED;
            params.put((String) entry.getKey(), p);
        }
        Map<String, String> aliases = new HashMap<>();
        for (Object e : reader.getAliases().entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
            aliases.put((String) entry.getKey(), (String) entry.getValue());
        }
        FolderNames names = new FolderNames(signature, params, aliases);
        FOLDERS.put(dir, names);
        return names;
    }

    /**
     * One directory scan: the signature it was built from, font name to parameters, and alias to
     * font name.
     */
    private static final class FolderNames {
        final String signature;
        final Map<String, BaseFontParameters> params;
        final Map<String, String> aliases;

        FolderNames(String signature, Map<String, BaseFontParameters> params, Map<String, String> aliases) {
            this.signature = signature;
            this.params = params;
            this.aliases = aliases;
        }

        /**
         * An alias is resolved to its full name first; when the alias is unknown or points to no
         * entry, the name itself is tried as a font name.
         */
        BaseFontParameters find(String name) {
            String full = aliases.get(name);
            BaseFontParameters p = full == null ? null : params.get(full);
            return p != null ? p : params.get(name);
        }
    }
}
