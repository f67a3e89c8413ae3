/*
 * Turns generated print output into URLs the client can fetch. byteToTempUrl puts the bytes in the
 * temporary file cache and records the user, form and app in the shared "CachePrtRegion" cache. It
 * then builds a print or download link from them. bytesToFileUrl instead uploads the bytes to the
 * attachment file service under a folder for each org and user. Both take identities and paths
 * from the current RequestContext.
 */
package kd.bos.svc.util.print;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.svc.acl.AclAdapter;
import kd.bos.url.UrlService;
import kd.bos.util.FileUtils;

public class PrintFileUtil {
    private static TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
    private static final DistributeSessionlessCache distributeCache = AclAdapter.getCacheService()
    .getDistributeSessionlessCache("CachePrtRegion");

    public static String normalize(String fileUrl) {

        return FileUtils.checkFileUrl(fileUrl);
    }

    public static String byteToTempUrl(String fileName, String appId, String formId, byte[] pdfByte) {
        // 存入临时文件缓存，并记录校验信息
        String downloadUrl = null;
        // Null or empty bytes skip all caching and return null.
        if (pdfByte != null && pdfByte.length > 0) {
            Map<String, String> cp = cache.save(fileName, pdfByte, 300000);
            Map map=new HashMap<>();
            map.put("userId",RequestContext.get().getUserId());
            map.put("formId",formId);
            map.put("appId",appId);
            // The record is keyed by the same id that appears in the URL's id parameter, with an
            // expiry value of 7200.
            distributeCache.put("PrintCheckId:"+cp.get("id"), SerializationUtils.toJsonString(map), 7200);
            String url = "tempfile/%s.do?configKey=%s&id=%s";
            // Only names ending in ".pdf" get the print endpoint. For example, "a.pdf" gives
            // "tempfile/print.do?...", while "a.xlsx" gives "tempfile/download.do?...".
            if (fileName.endsWith(".pdf")) {
                url = String.format(url, new Object[] {"print", cp.get("configKey"), cp.get("id")});
            } else {
                url = String.format(url, new Object[] {"download", cp.get("configKey"), cp.get("id")});
            }
            String fullPath = RequestContext.get().getClientFullContextPath();
            // When the request carries no client context path, the tenant's domain context URL is
            // used instead.
            if (fullPath == null) {
                fullPath = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
            }
            if (fullPath.endsWith("/")) {
                downloadUrl = fullPath + url;
            } else {
                downloadUrl = fullPath + "/" + url;
            }
        }
        return downloadUrl;
    }
    
    public static String getDomainContextUrl() {
        String fullPath = RequestContext.get().getClientFullContextPath();
        if (fullPath == null) {
            fullPath = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
        }
        if (!fullPath.endsWith("/")) {
            fullPath = fullPath + "/";
        }
        return fullPath;
    }

    public static String bytesToFileUrl(String fileFullName, byte[] pdfByte) {
        String baseDir = "/printfile/%s/%s/";
        baseDir = String.format(baseDir, new Object[] {RequestContext.get().getOrgId(), RequestContext.get().getCurrUserId()});
        
        // The suffix starts at the last dot, so "a.b.pdf" keeps ".pdf". A name with no dot makes
        // substring(-1) throw StringIndexOutOfBoundsException.
        String suffix = fileFullName.substring(fileFullName.lastIndexOf("."));
        String fileName = UUID.randomUUID() + suffix;
        
        // The original name is kept as the item name, while the stored path uses a random UUID,
        // such as /printfile/<orgId>/<userId>/<uuid>.pdf. The upload result from the service is
        // returned.
        FileItem fileItem = new FileItem(fileFullName, baseDir + fileName, new ByteArrayInputStream(pdfByte));
        fileItem.setCreateNewFileWhenExists(true);
        return FileServiceFactory.getAttachmentFileService().upload(fileItem);
    }
}
