/*
 * Path and folder helpers. normalize rewrites a path string without touching the disk.
 * createFolder and copyFile work on the file system, and copyFile creates the target's parent
 * folder before copying.
 */
package com.dornemex.bos.ctrl.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 打印引擎的文件路径工具。
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * 规整路径：分隔符统一为 "/"，去掉重复的分隔符以及 "." 段，"xx/.." 回退一级。
     * 保留开头的 "/" 或盘符，结尾不带分隔符。null 原样返回。
     */
    public static String normalize(String path) {
        if (path == null) {
            return null;
        }
        String p = path.replace('\\', '/');
        boolean absolute = p.startsWith("/");
        String[] parts = p.split("/");
        StringBuilder sb = new StringBuilder();
        java.util.Deque<String> stack = new java.util.ArrayDeque<>();
        for (String part : parts) {
            // Empty segments come from leading, trailing or doubled slashes, so "a\b/./c/../d"
            // ends as "a/b/d".
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            // A ".." is kept instead of popped when there is nothing to pop, when the last kept
            // segment is itself "..", or when it is a drive such as "C:". So "../a/../b" gives
            // "../b" and "C:/.." stays "C:/..".
            if ("..".equals(part) && !stack.isEmpty() && !"..".equals(stack.peekLast())
                    && !stack.peekLast().endsWith(":")) {
                stack.pollLast();
                continue;
            }
            stack.addLast(part);
        }
        if (absolute) {
            sb.append('/');
        }
        boolean first = true;
        for (String part : stack) {
            if (!first) {
                sb.append('/');
            }
            sb.append(part);
            first = false;
        }
        if (sb.length() == 0) {
            return absolute ? "/" : "";
        }
        return sb.toString();
    }

    /**
     * 创建文件夹(含上级)。已存在时返回 true；路径被文件占用或无法创建时返回 false。
     */
    public static boolean createFolder(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File folder = new File(path);
        if (folder.isDirectory()) {
            return true;
        }
        // mkdirs returns false when the folder already exists, so the second check covers a folder
        // that appeared in the meantime.
        return folder.mkdirs() || folder.isDirectory();
    }

    /**
     * 复制文件，目标所在文件夹不存在时先创建；目标已存在时覆盖。
     */
    public static void copyFile(File source, File target) throws IOException {
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            createFolder(parent.getPath());
        }
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
