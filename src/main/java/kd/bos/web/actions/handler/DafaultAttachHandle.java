/*
 * Returns the storage path of a requested attachment once access is allowed. A bare "/" path is
 * refused outright; a non-blank path is URL-decoded as UTF-8 and passed through dealPath. If the
 * platform's default right flag is set, that path is returned directly; otherwise the path, appId
 * and fId go to checkFilePremission, whose answer becomes the result.
 */
package kd.bos.web.actions.handler;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.web.actions.utils.FilePremissionUtil;

/**
 * 默认处理器,不需要特殊处理
 */
public class DafaultAttachHandle implements IAttachHandle
{
    @Override
    public String handler(HttpServletRequest request) throws Exception
    {
        String path = request.getParameter("path");
        if ("/".equals(path))
        {
            throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions", new Object[0])));
        }

        // A null or blank path skips decoding and is handed on unchanged to the checks below.
        if (StringUtils.isNotBlank(path))
        {
            path = dealPath(URLDecoder.decode(path, "UTF-8"));
        }

        if (FilePremissionUtil.tryGetHasRightValue(request)) // 平台默认权限校验
        {
            return path;
        }

        String appId = request.getParameter("appId");
        String fId = request.getParameter("fId");

        Map<String, Object> param = new HashMap<>();
        param.put("path", path);
        param.put("appId", appId);
        param.put("fId", fId);
        return FilePremissionUtil.checkFilePremission(param);
    }

}
