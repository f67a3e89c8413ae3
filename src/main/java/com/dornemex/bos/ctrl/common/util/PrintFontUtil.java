/*
 * Keeps a cached list of the fonts found in the font library folder and copies font files into the
 * tenant font folder on demand. currentStore rescans the folder at most every ten seconds and
 * reparses files only when their names, sizes or modification times change; getFonts, downloadFont
 * and initFonts all read fonts through it. defaultSource resolves the default font through a
 * fallback chain, and ensureDefaultFontFile makes sure its file is in the tenant folder before
 * fonts are listed. Copies go through a temp file and a single move.
 */
package com.dornemex.bos.ctrl.common.util;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.dornemex.bos.ctrl.swing.KDFont;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.service.PrtFont;

/**
 * 打印字体库。
 * <p>
 * 可用字体是字体库文件夹(设置项 print.font.folder，缺省为 user.dir/font)中的字体文件
 * (.ttf/.ttc/.otf)：字体名取文件中的简体中文名，字体编码取英文名，同 PrtFontPlugin 上传字体时的取法。
 * 打印时字体文件要放在租户字体目录(KDFont.getFontFilesDir())里，文件名为 PrtFont.getFontFileName()，
 * downloadFont 把字体库中的文件复制过去。
 * <p>
 * 缺省字体"宋体"在租户字体目录中的文件名为 simsun.ttc。字体库里没有名为"宋体"的字体时，
 * 用设置项 print.font.default 指定的字体文件，未设置时用本机的中文字体(Debian 的
 * fonts-wqy-zenhei 或 fonts-noto-cjk)。
 */
public final class PrintFontUtil {

    private static final Log log = LogFactory.getLog(PrintFontUtil.class);

    public static final String FONT_FOLDER_PROPERTY = "print.font.folder";

    public static final String DEFAULT_FONT_PROPERTY = "print.font.default";

    public static final String DEFAULT_FONT_NAME = "宋体";

    public static final String DEFAULT_FONT_FILE = "simsun.ttc";

    /**
     * 本机中文字体，按顺序找第一个存在的。
     */
    private static final String[] MACHINE_CJK_FONTS = { "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc",
            "/usr/share/fonts/opentype/noto/NotoSerifCJK-Regular.ttc",
            "/usr/share/fonts/opentype/noto/NotoSansCJK-Regular.ttc",
            "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc" };

    /**
     * Compared against a lower-cased suffix, so "Font.TTF" also qualifies.
     */
    private static final List<String> FONT_SUFFIXES = Arrays.asList(".ttf", ".ttc", ".otf");

    /**
     * 字体库内容的重新检查间隔，毫秒。
     */
    private static final long RECHECK_INTERVAL = 10000L;

    /**
     * Null until first use and again after initFonts. It is replaced as a whole and never edited,
     * except for its checkedAt time.
     */
    private static volatile FontStore store;

    private PrintFontUtil() {
    }

    /**
     * 可用字体，字体名不重复；总含缺省字体"宋体"。同时保证租户字体目录中有缺省字体文件。
     */
    public static List<PrtFont> getFonts() {
        FontStore current = currentStore();
        ensureDefaultFontFile(current);
        List<PrtFont> fonts = new ArrayList<>(current.fonts.size() + 1);
        fonts.addAll(current.fonts.keySet());
        // The default font is appended last, and only when the library has no font with that name,
        // so names stay unique.
        if (current.findByName(DEFAULT_FONT_NAME) == null) {
            fonts.add(defaultFont());
        }
        return fonts;
    }

    /**
     * 把字体的文件放进租户字体目录，返回该文件；字体库中找不到字体文件时，返回的文件不存在。
     */
    public static File downloadFont(PrtFont font) {
        File target = new File(KDFont.getFontFilesDir(), font.getFontFileName());
        File source = sourceOf(currentStore(), font);
        if (source == null) {
            log.info("打印：字体库中没有字体 " + font.getFontName());
            return target;
        }
        // The temp name includes the thread id, so two threads of this JVM copying the same font
        // do not share a temp file.
        File temp = new File(target.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        try {
            // The copy runs on every call, even when the target already exists.
            copyThroughTemp(source, temp, target);
        } catch (IOException e) {
            log.error("打印：复制字体文件失败 " + source.getPath(), e);
        }
        return target;
    }

    /**
     * Copies the source to the temp file beside the target, then moves it over the target in one
     * step, so a reader never sees a half-written font file. A failed copy leaves no temp file.
     */
    private static void copyThroughTemp(File source, File temp, File target) throws IOException {
        try {
            FileUtil.copyFile(source, temp);
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            temp.delete();
            throw e;
        }
    }

    /**
     * 重新读取字体库，并保证租户字体目录中有缺省字体文件。
     */
    public static void initFonts() {
        // Clearing the cache forces currentStore to rescan, even within the ten-second window.
        store = null;
        ensureDefaultFontFile(currentStore());
    }

    private static PrtFont defaultFont() {
        return new PrtFont(DEFAULT_FONT_NAME, "SimSun", DEFAULT_FONT_FILE);
    }

    private static File sourceOf(FontStore current, PrtFont font) {
        // The default font name always resolves through the fallback chain, so it can be
        // downloaded even when the library lacks it.
        if (DEFAULT_FONT_NAME.equals(font.getFontName())) {
            return defaultSource(current);
        }
        PrtFont known = current.findByName(font.getFontName());
        return known == null ? null : current.fonts.get(known);
    }

    private static File defaultSource(FontStore current) {
        PrtFont song = current.findByName(DEFAULT_FONT_NAME);
        if (song != null) {
            return current.fonts.get(song);
        }
        String configured = System.getProperty(DEFAULT_FONT_PROPERTY);
        if (configured != null && !configured.trim().isEmpty()) {
            File file = new File(configured.trim());
            // A configured path that is missing or is a folder is logged, and the machine fonts
            // are tried next.
            if (file.isFile()) {
                return file;
            }
            log.info("打印：设置的缺省字体文件不存在 " + configured);
        }
        for (String path : MACHINE_CJK_FONTS) {
            File file = new File(path);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * 租户字体目录中没有(或是空的)缺省字体文件 simsun.ttc 时，从缺省字体源复制一份。
     */
    private static void ensureDefaultFontFile(FontStore current) {
        File target = new File(KDFont.getFontFilesDir(), DEFAULT_FONT_FILE);
        // A zero-length file counts as missing, so an empty leftover is replaced.
        if (target.isFile() && target.length() > 0) {
            return;
        }
        File source = defaultSource(current);
        if (source == null) {
            log.error("打印：找不到缺省字体文件，请安装中文字体(如 fonts-wqy-zenhei)或设置 " + DEFAULT_FONT_PROPERTY);
            return;
        }
        // The first check avoids the lock once the file exists. The second, inside the lock, keeps
        // two threads of this JVM from both copying.
        synchronized (PrintFontUtil.class) {
            if (target.isFile() && target.length() > 0) {
                return;
            }
            // A fixed temp name is used here because only one thread of this JVM at a time reaches
            // this point.
            File temp = new File(target.getParentFile(), DEFAULT_FONT_FILE + ".tmp");
            try {
                copyThroughTemp(source, temp, target);
                log.info("打印：已将缺省字体写入字体目录 " + target.getPath());
            } catch (IOException e) {
                log.error("打印：写入缺省字体失败 " + target.getPath(), e);
            }
        }
    }

    private static File storeFolder() {
        String folder = System.getProperty(FONT_FOLDER_PROPERTY);
        if (folder == null || folder.trim().isEmpty()) {
            folder = System.getProperty("user.dir") + File.separator + "font";
        }
        // Normalizing keeps the folder comparison in currentStore from treating "a/./font" and
        // "a/font" as different folders.
        return new File(FileUtil.normalize(folder.trim()));
    }

    private static FontStore currentStore() {
        // The folder is worked out on every call, so changing print.font.folder switches to a new
        // store on the next call.
        File folder = storeFolder();
        FontStore current = store;
        long now = System.currentTimeMillis();
        // Within ten seconds of the last check on the same folder, the cached store is returned
        // without touching the disk.
        if (current != null && current.folder.equals(folder) && now - current.checkedAt < RECHECK_INTERVAL) {
            return current;
        }
        File[] files = listFontFiles(folder);
        String signature = signature(files);
        // If the files are unchanged, the parsed fonts are kept and only the check time moves
        // forward.
        if (current != null && current.folder.equals(folder) && current.signature.equals(signature)) {
            current.checkedAt = now;
            return current;
        }
        // Any change in the folder reparses every file. If two threads reload at once, each builds
        // a store and the last write to store remains.
        FontStore loaded = new FontStore(folder, signature, readFonts(files));
        loaded.checkedAt = now;
        store = loaded;
        return loaded;
    }

    private static File[] listFontFiles(File folder) {
        // listFiles returns null when the folder is missing or unreadable; that case is treated as
        // an empty library.
        File[] files = folder.listFiles(f -> f.isFile() && FONT_SUFFIXES.contains(suffixOf(f.getName())));
        if (files == null) {
            return new File[0];
        }
        // Sorting fixes the order, so the signature is stable and, among fonts with the same name,
        // the first by path wins.
        Arrays.sort(files);
        return files;
    }

    private static String suffixOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // For example, "SimSun.TTC" gives ".ttc", and a name without a dot gives "".
        return dot < 0 ? "" : fileName.substring(dot).toLowerCase(Locale.ENGLISH);
    }

    private static String signature(File[] files) {
        StringBuilder sb = new StringBuilder();
        for (File f : files) {
            // Each file adds its name, size and modification time, so replacing a file with one of
            // another size or time changes the signature.
            sb.append(f.getName()).append(':').append(f.length()).append(':').append(f.lastModified()).append(';');
        }
        return sb.toString();
    }

    /**
     * 读出每个字体文件的中英文字体名；读不了的文件跳过。同名字体只取第一个。
     */
    private static Map<PrtFont, File> readFonts(File[] files) {
        Map<PrtFont, File> fonts = new LinkedHashMap<>();
        List<String> names = new ArrayList<>();
        for (File file : files) {
            try {
                Font font = Font.createFont(Font.TRUETYPE_FONT, file);
                String name = font.getFontName(Locale.SIMPLIFIED_CHINESE);
                String code = font.getFontName(Locale.ENGLISH);
                // A font whose name for Locale.SIMPLIFIED_CHINESE is null, empty or already taken
                // by an earlier file is skipped.
                if (name == null || name.isEmpty() || names.contains(name)) {
                    continue;
                }
                names.add(name);
                fonts.put(new PrtFont(name, code, suffixOf(file.getName())), file);
            } catch (Exception e) {
                log.error("打印：无法读取字体文件 " + file.getPath(), e);
            }
        }
        // The map is shared across threads through the cached store, so it is made read-only.
        return Collections.unmodifiableMap(fonts);
    }

    private static final class FontStore {
        final File folder;
        final String signature;
        final Map<PrtFont, File> fonts;
        /**
         * Volatile because currentStore updates it on a store that other threads may already hold.
         */
        volatile long checkedAt;

        FontStore(File folder, String signature, Map<PrtFont, File> fonts) {
            this.folder = folder;
            this.signature = signature;
            this.fonts = fonts;
        }

        PrtFont findByName(String name) {
            for (PrtFont f : fonts.keySet()) {
                if (f.getFontName().equals(name)) {
                    return f;
                }
            }
            return null;
        }
    }
}
