package kd.bos.util;

import kd.bos.exception.KDBizException;

/**
 * Host stand-in: the platform's file path checks.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The file url, unchanged, when it is safe to hand to the file service: it must not climb out
     * of its folder ("..") or carry control characters. Otherwise a KDBizException.
     */
    public static String checkFileUrl(String fileUrl) {
        if (fileUrl == null) {
            return null;
        }
        String path = fileUrl.replace('\\', '/');
        for (String part : path.split("[/?&=]")) {
            if ("..".equals(part.trim())) {
                throw new KDBizException("非法的文件路径：" + fileUrl);
            }
        }
        for (char c : fileUrl.toCharArray()) {
            if (Character.isISOControl(c)) {
                throw new KDBizException("非法的文件路径：" + fileUrl);
            }
        }
        return fileUrl;
    }
}
