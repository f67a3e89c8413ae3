/*
 * Defines the download handler contract and two shared helpers. Implementations return a checked
 * file path from handler. dealPath normalizes a request path and rejects parent-directory
 * segments, and encodeAttachId recognizes Base64-coded log ids so that callers can tell them apart
 * from cached-permission tokens.
 */
package kd.bos.web.actions.handler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 附件下载的处理器：校验当前用户能否下载请求所指的文件，返回文件在附件文件服务中的路径。
 * 附件下载（AttachmentAction.download）按请求参数选择处理器。
 */
public interface IAttachHandle {

    /**
     * @return 文件路径
     * @throws KDException 无权限（错误码 "NO Permission!"）或路径非法（错误码 "ILLEGAL_PATH"）
     */
    String handler(HttpServletRequest request) throws Exception;

    /**
     * 规范文件路径：仍是编码的路径做 URL 解码（下载地址中的路径是编码过的），反斜杠改为斜杠，连续的斜杠合为一个；
     * 含上级目录（".."）的路径非法。
     *
     * @throws KDException 错误码 "ILLEGAL_PATH"
     */
    default String dealPath(String path) {
        if (path == null) {
            return null;
        }
        // 编码过的路径中没有斜杠；已解码的路径不再解码（文件名中的 "+"、"%" 保持原样）
        String result = path;
        try {
            if (!path.contains("/")) {
                // For example, "a%2Fb%2Fc.txt" contains no '/', so it decodes to "a/b/c.txt". A
                // malformed escape makes the decoder throw, and the path is then kept as given.
                result = URLDecoder.decode(path, "UTF-8");
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            result = path;
        }
        result = result.replace('\\', '/');
        // The replacement repeats until no "//" is left, so a run like "///" collapses fully to
        // one slash.
        while (result.contains("//")) {
            result = result.replace("//", "/");
        }
        for (String segment : result.split("/")) {
            // The check runs after the slash changes, so "a\\..\\b" is caught as "a/../b";
            // trimming also catches " .. ".
            if ("..".equals(segment.trim())) {
                throw new KDException(new ErrorCode("ILLEGAL_PATH",
                        ResManager.loadKDString("文件路径不合法。", "AttachmentAction_13", "bos-webactions")));
            }
        }
        return result;
    }

    /**
     * 附件标识是否为 Base64 编码的 "日志内码@日志实体[@文件类型]"（不校验权限时导出、导入生成的标识）；
     * 缓存了权限参数的令牌（"AttachId..."）不是。
     */
    default boolean encodeAttachId(String attachId) {
        if (attachId == null || attachId.isEmpty() || attachId.startsWith("AttachId")) {
            return false;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(attachId), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // split drops trailing empty strings, so "12@" yields one part and is refused; more than
        // three parts are refused too.
        String[] parts = decoded.split("@");
        if (parts.length < 2 || parts.length > 3) {
            return false;
        }
        for (String part : parts) {
            // Each part must be non-blank printable ASCII without spaces, that is, character codes
            // 33 to 126.
            if (part.trim().isEmpty() || !part.chars().allMatch(c -> c > 32 && c < 127)) {
                return false;
            }
        }
        return true;
    }
}
