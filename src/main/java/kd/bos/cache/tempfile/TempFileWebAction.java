/*
 * Serves entries of the shared temp-file cache over HTTP: print streams one inline as a PDF,
 * download streams one as an attachment after a rate-limit check and a permission-extension check,
 * testPut stores request text and returns its URL, and remove deletes an entry. print and download
 * both need the cache from the common cache factory to implement TempFileCacheDownloadable, which
 * finds the entry from the request itself. Errors such as a missing entry or a refused permission
 * are sent back through writeResponseJson as small JSON bodies rather than as HTTP status codes.
 */
package kd.bos.cache.tempfile;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Base64;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.extend.action.FileActionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionParam;
import kd.bos.service.attachment.extend.permission.FileTypeEnum;
import kd.bos.service.attachment.extend.permission.PermissionResult;
import kd.bos.web.actions.AttachmentAction;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.bos.web.actions.utils.FileReqLimitUtil;

public class TempFileWebAction
{

  private static Log log = LogFactory.getLog(TempFileWebAction.class);
  /**
   * Resource group passed to ResManager when loading the localized rate-limit message.
   */
  private static final String BOS_ATTACHMENT = "bos-attachment";

  public void print(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // Set before the lookup; if an error body is written instead, writeResponseJson replaces it
    // with a JSON content type.
    response.setContentType("application/pdf");
    TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
    // Only a cache that can resolve an entry from the request can serve it, so any other
    // implementation fails the request with a RuntimeException.
    if (!(cache instanceof TempFileCacheDownloadable)) {
      throw new RuntimeException(cache.getClass().getName() + " must implements " + TempFileCacheDownloadable.class
        .getName());
    }
    TempFileCacheDownloadable downloader = (TempFileCacheDownloadable)cache;
    TempFileCacheDownloadable.Content content = null;
    try{
      content = downloader.download(request);
    }catch (KDException e){
      // A permission refusal is answered with JSON; any other KDException propagates to the
      // caller.
      if (e.getErrorCode() != null && "NO Permission!".equals(e.getErrorCode().getCode())) {
        String errorMessage = "{'success':'false';'errorCode':'NO Permission!'}";
        writeResponseJson(response, errorMessage);
        return;
      }
      throw e;
    }
    // A null result means the request names no cached entry.
    if (content == null) {
      String result = "{'success':'false';'errorCode':'NotFound'}";
      writeResponseJson(response, result);
      return;
    }
    try {
      String encodeFileName = URLEncoder.encode(content.getFilename(), "UTF-8");
      // Both the plain and the extended filename parameters carry the same URL-encoded name, and
      // inline lets the browser show the PDF rather than save it.
      String contentValue = String.format("inline; filename=\"%s\";filename*=utf-8''%s", new Object[] { encodeFileName, encodeFileName });

      response.setHeader("Content-Disposition", contentValue);
      try (OutputStream out = new BufferedOutputStream(response.getOutputStream()); InputStream input = content.getInputStream()) {
        ByteStreams.copy(input, out);
        out.flush();
      }
    } catch (IOException e) {
      // Copy failures are only logged, because headers are already sent; the client may then
      // receive a partial file.
      log.error(String.format("erro when download %s", new Object[] { request.getRequestURI() + "?" + request.getQueryString() }), e);
    }
  }
  public void download(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		
		// A true result means the download limit is exceeded, so a throttled request reaches
		// neither the cache nor the permission check.
		if(FileReqLimitUtil.checkLimitReq("download",0)){
			String errMsg_ = String.format(
					ResManager.loadKDString("%s过于频繁且次数超过限制，请稍后再试。","AttachUploadLimitPlugin_11",
							BOS_ATTACHMENT),
					ResManager.loadKDString("下载","AttachUploadLimitPlugin_10", 
							BOS_ATTACHMENT));
			AttachmentAction.writeErrorMessage(response, errMsg_);
			return;
		}
		
	    TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
	    if (!(cache instanceof TempFileCacheDownloadable))
	      throw new RuntimeException(cache.getClass().getName() + " must implements " + TempFileCacheDownloadable.class
	        .getName());
	    
	    // The full URL, query string included, goes to the permission extension so it can judge by
	    // any request parameter.
	    StringBuffer url = request.getRequestURL();
	    if (request.getQueryString() != null) {
	      url.append("?").append(request.getQueryString());
	    }
	    FilePermissionParam filePermissionParam = new FilePermissionParam(request.getParameter("fId"),
	    		request.getParameter("appId"), url.toString(),FileTypeEnum.TEMPFILE ,request);
	    // fId and appId come straight from request parameters; a refusal writes the extension's
	    // message and returns before the cache is read.
	    PermissionResult permissionResult = FilePermissionExtensionFactory.getFilePermissionExtension().checkPermission(filePermissionParam);
	    if (!permissionResult.getHasPermission()){
		    AttachmentAction.writeErrorMessage(response, permissionResult.getMsg());
		    return;
	    }
	    TempFileCacheDownloadable downloader = (TempFileCacheDownloadable)cache;
	    TempFileCacheDownloadable.Content content = null;
	    try{
	    	content = downloader.download(request);
	    }catch (KDException e){
	      if (e.getErrorCode() != null && "NO Permission!".equals(e.getErrorCode().getCode())){
	        // When the cache refuses the current user, FilePremissionUtil can still grant access;
	        // the entry is then read directly by its id parameter, outside download's own check.
	        boolean hasRight = FilePremissionUtil.tryGetHasRightValue(request);
	        if (!hasRight) {
	          String errorMessage = "{'success':'false';'errorCode':'NO Permission!'}";
	          writeResponseJson(response, errorMessage);
	          return;
	        }
	        // The workflow page may fetch the file, so it is read without the user check.
	        String id = request.getParameter("id");
	        InputStream input = cache.getInputStream(id);
	        String name = cache.getFileName(id);
	        // A missing stream leaves content null, which falls through to the NotFound reply
	        // below.
	        content = input == null ? null : new TempFileCacheDownloadable.Content() {
	          public String getFilename() {
	            return name;
	          }

	          public InputStream getInputStream() {
	            return input;
	          }
	        };
	      } else {
	        throw e;
	      }
	    }
	    if (content == null) {
	      String result = "{'success':'false';'errorCode':'NotFound'}";
	      writeResponseJson(response, result);
	      return;
	    }

	    response.setCharacterEncoding("UTF-8");

	    response.setContentType("application/octet-stream");
	    // A non-blank fileName parameter overrides the cached name.
	    String fileName = request.getParameter("fileName");
	    if (StringUtils.isBlank(fileName)) {
	      fileName = content.getFilename();
	    }

	    String agent = request.getHeader("USER-AGENT");
	    
	    // Case-insensitive match on the User-Agent header; a missing header counts as not Firefox.
	    boolean isFireFox = agent != null && agent.toLowerCase().indexOf("firefox") > 0;

	    // The file-action extension may rewrite the name before it is encoded.
	    fileName = FileActionExtensionFactory.getFileActionExtension().getFileName(fileName);
	    if (isFireFox) {
	      // Firefox gets an RFC 2047 encoded word: the name's UTF-8 bytes in Base64, wrapped in
	      // =?UTF-8?B? and ?=.
	      String rFileName = "=?UTF-8?B?" + new String(Base64.getEncoder().encode(fileName.getBytes("UTF-8"))) + "?=";
	      response.addHeader("Content-Disposition", "attachment;filename=" + rFileName);
	    } else {
	      String rFileName = URLEncoder.encode(fileName, "UTF-8");
	      // Other browsers get the RFC 5987 filename* form; URLEncoder turns spaces into '+', so
	      // these are rewritten to %20, e.g. "a b.pdf" becomes a%20b.pdf.
	      response.addHeader("Content-Disposition", "attachment;filename*=UTF-8''" + rFileName.replaceAll("\\+", "%20"));
	    }
	    try (OutputStream out = new BufferedOutputStream(response.getOutputStream()); InputStream input = content.getInputStream()) {
	      ByteStreams.copy(input, out);
	      out.flush();
	    } catch (IOException e) {
	      log.error(String.format("erro when download %s", new Object[] { request.getRequestURI() + "?" + request.getQueryString() }), e);
	    }
	  }

  /**
   * Closing the writer also closes the response output stream, so this must be the last write for
   * a request.
   */
  public void writeResponseJson(ServletResponse response, CharSequence result)
    throws IOException
  {
    response.setContentType("text/json;charset=utf-8");
    try (Writer writer = new OutputStreamWriter(new BufferedOutputStream(response.getOutputStream()), "utf-8")){
      writer.write(result.toString());
      writer.flush();
    }
  }

  public void testPut(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    String content = request.getParameter("content");
    String filename = request.getParameter("filename");
    TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
    // The content parameter is stored as UTF-8 bytes under the given filename, with 300000 as the
    // third argument; a missing content parameter throws NullPointerException.
    String url = cache.saveAsUrl(filename, content.getBytes(Charsets.UTF_8), 300000);
    String result = "{'success':'true';'url':" + url + "}";
    writeResponseJson(response, result);
  }

  public void remove(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    // The reply reports success whatever the id names, as long as remove does not throw.
    CacheFactory.getCommonCacheFactory().getTempFileCache().remove(request.getParameter("id"));
    String result = "{\"status\":\"success\"}";
    writeResponseJson(response, result);
  }
}
