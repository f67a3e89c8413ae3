/*
 * Decides whether an attachment can be previewed online, by checking its extension against a fixed
 * lowercase whitelist and, for map input, its byte size against a tenant limit given in megabytes.
 * It also turns a temporary file's relative or absolute address into a full preview address, and
 * lists the forbidden file-name characters it finds. The class only holds static helpers and
 * cannot be instantiated.
 */
package kd.bos.mvc.attachment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.attachment.util.AttachmentOpLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.url.UrlService;

/**
 * 附件模型（附件面板、附件字段）共用的规则：能否在线预览、临时文件的预览地址、文件名中不允许的字符。
 */
public final class AttachmentPreview {

    /** 能在线预览的扩展名 */
    private static final Set<String> PREVIEW_TYPES = new HashSet<>(Arrays.asList("pdf", "txt", "jpg", "jpeg",
            "png", "gif", "bmp", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "wps", "et", "dps", "ofd"));

    /** 文件名中不允许的字符 */
    private static final String[] SPECIAL_SYMBOLS = {"\\", "/", ":", "*", "?", "\"", "<", ">", "|"};

    /** 能预览的最大文件（MB），租户参数，默认与附件的默认大小上限相同 */
    private static final String PREVIEW_MAX_SIZE = "attachment.preview.maxsize";

    /**
     * Used when the tenant property is blank or not an integer; 20 MB means a limit of 20 * 1024 *
     * 1024 = 20971520 bytes.
     */
    private static final int DEFAULT_MAX_SIZE = 20;

    private AttachmentPreview() {
    }

    /** 按扩展名（type，没有时取 name 的扩展名）和大小（size，字节）判断能否预览。 */
    public static boolean ablePreView(Map<?, ?> attMap) {
        if (attMap == null) {
            return false;
        }
        Object type = attMap.get("type");
        // The name is read only when type is blank, so an explicit type wins even if it disagrees
        // with the name's extension.
        if (StringUtils.isBlank(type) && attMap.get("name") != null) {
            type = AttachmentOpLogUtil.getExtFromFileName(String.valueOf(attMap.get("name")));
        }
        // Matching ignores case: a type of "PDF" is lowercased to "pdf" before the lookup.
        if (StringUtils.isBlank(type) || !PREVIEW_TYPES.contains(String.valueOf(type).toLowerCase(Locale.ENGLISH))) {
            return false;
        }
        Object size = attMap.get("size");
        // A missing or unparseable size does not block preview; only a size known to be over the
        // limit does.
        if (StringUtils.isBlank(size)) {
            return true;
        }
        try {
            // The limit is widened to long before multiplying, so the byte limit cannot overflow
            // int; with the default, 20971520 passes and 20971521 fails.
            return Long.parseLong(String.valueOf(size).trim()) <= maxSize() * 1024L * 1024L;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /** 按文件名的扩展名判断能否预览。 */
    public static boolean ablePreView(String fileName) {
        return fileName != null
                && PREVIEW_TYPES.contains(AttachmentOpLogUtil.getExtFromFileName(fileName).toLowerCase(Locale.ENGLISH));
    }

    /** 临时文件的预览地址：带域名的地址，download.do 换为 preview.do。 */
    public static String getTempFilePreviewUrl(String tempUrl) {
        if (StringUtils.isBlank(tempUrl)) {
            return tempUrl;
        }
        // A relative path gets the domain context prefix, with a slash added only when missing:
        // "tempfile/download.do?id=1" becomes domain + "/tempfile/download.do?id=1", then
        // ".../preview.do?id=1".
        String url = tempUrl.startsWith("http://") || tempUrl.startsWith("https://") ? tempUrl
                : UrlService.getDomainContextUrl() + (tempUrl.startsWith("/") ? "" : "/") + tempUrl;
        return url.replace("download.do", "preview.do");
    }

    /** 文件名中不允许的字符，以空格分隔；没有时为空串。 */
    public static String checkSpeSymbol(String fileName) {
        StringBuilder found = new StringBuilder();
        if (fileName != null) {
            for (String symbol : SPECIAL_SYMBOLS) {
                if (fileName.contains(symbol)) {
                    // Symbols come out in the order of SPECIAL_SYMBOLS, once each, not in their
                    // order in the name, so "a*b:c*" yields ": *".
                    found.append(found.length() == 0 ? "" : " ").append(symbol);
                }
            }
        }
        return found.toString();
    }

    private static int maxSize() {
        // Looked up on every call for the tenant of the current request.
        String value = SystemPropertyUtils.getProptyByTenant(PREVIEW_MAX_SIZE, RequestContext.get().getTenantId());
        try {
            return StringUtils.isBlank(value) ? DEFAULT_MAX_SIZE : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_MAX_SIZE;
        }
    }
}
