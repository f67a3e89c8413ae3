/*
 * Backs a form for print fonts: an upload to the attachment panel is read as a TrueType font to
 * fill name, alias and number, and the upload's temporary-file info is kept in the page cache. On
 * save or submit that cached info becomes a print resource, either stored inline as bytes or
 * uploaded to the attachment file service, and the record points to it through rcid. After a
 * successful delete, submit or unsubmit, this tenant's entry in a local font cache and the print
 * control cache are cleared. Removing the attachment clears name, billno and rcid and deletes the
 * stored resource.
 */
package kd.bos.print.business.designer.plugin;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.print.business.control.PrintControlUtils;
import kd.bos.print.business.metedata.bean.TplResource;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * ClassName: PrtFontPlugin <br/>
 * Function: 字体配置.<br/>
 */
public class PrtFontPlugin extends AbstractBillPlugIn implements UploadListener {

    private static final Log log = LogFactory.getLog(PrtFontPlugin.class);
    /**
     * One static service instance is shared by all plugin instances to save and delete resources.
     */
    private static BosPrintBusinessServiceImpl printBusinessService = new BosPrintBusinessServiceImpl();
    private static final String PROJECT_NAME = "bos-print-business";
    /**
     * Page-cache key for the uploaded file's info: upload writes it and beforeDoOperation reads
     * it.
     */
    private static final String CACHE_FONT_INFO = "fontinfo";

    @Override
    public void registerListener(final EventObject e) {
        // Hooks this plugin to the attachment panel so upload and remove are called for its files.
        final AttachmentPanel dbspanel = (AttachmentPanel) this.getView().getControl("attachmentpanel");
        dbspanel.addUploadListener(this);
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        this.getModel().setValue("tenantid", RequestContext.get().getTenantId());
        // Clears the dirty flag so the automatic tenantid value does not count as an unsaved user
        // edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final OperationResult operationResult = args.getOperationResult();
        // Failed or result-less operations leave files and caches untouched.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        final String operateKey = args.getOperateKey();
        if ("delete".equals(operateKey)) {
            final DynamicObject obj = this.getModel().getDataEntity();
            // Deletion removes the font's stored resource and file by its rcid, as remove() does.
            final String rcId = obj.getString("rcid");
            if (StringUtils.isNotBlank(rcId)) {
                // rcid is held as text, so a non-numeric value makes parseLong throw here.
                printBusinessService.deleteFile(Long.parseLong(rcId));
            }
            this.notifyFontChange();
        } else if ("submit".equals(operateKey) || "unsubmit".equals(operateKey)) {
            this.notifyFontChange();
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        final FormOperate operate = (FormOperate) args.getSource();
        final String operateKey = operate.getOperateKey();
        // Both save and submit are cancelled with an error notice while the attachment panel is
        // empty.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            if (!this.isUploadFontFile()) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请先上传附件。", "PrtFontPlugin_2", "bos-print-business", new Object[0]));
                return;
            }
            final String cacheFile = this.getPageCache().get(CACHE_FONT_INFO);
            // With no upload on this page, the operation goes on without writing a resource.
            if (StringUtils.isBlank(cacheFile)) {
                return;
            }
            final Map<String, Object> fileInfo = SerializationUtils.fromJsonString(cacheFile, Map.class);
            final String source = (String) this.getModel().getValue("source");
            long pkId = (Long) this.getModel().getValue("id");
            // A new record has id 0, so an id is taken from the t_svc_prtfont sequence; billno
            // then copies the id.
            if (pkId == 0L) {
                pkId = DB.genLongId("t_svc_prtfont");
                this.getModel().setValue("id", pkId);
            }
            this.getModel().setValue("billno", pkId);
            final Object rcIdStr = this.getModel().getValue("rcid");
            long rcId;
            // An existing rcid is reused; otherwise a fresh id is generated for the resource.
            if (StringUtils.isBlank(rcIdStr)) {
                rcId = DB.genLongId("t_svc_printresource");
            } else {
                rcId = Long.parseLong((String) rcIdStr);
            }
            final boolean exists = QueryServiceHelper.exists("bos_print_resource", rcId);
            // When a resource with this rcid already exists, nothing is written and the operation
            // proceeds.
            if (exists) {
                return;
            }
            InputStream inputStream = null;
            try {
                final String name = (String) fileInfo.get("name");
                final String path = (String) fileInfo.get("url");
                // A failure in any step from here to the save, such as a missing key or an
                // unexpected value type, lands in the catch below.
                final int fileSize = (Integer) fileInfo.get("size");
                final TplResource resource = new TplResource();
                resource.setRcId(rcId);
                final TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                inputStream = cache.getInputStream(path);
                // When source is "1", the font bytes go into the resource with a single-space url;
                // otherwise the file is uploaded and only its returned url is kept.
                if ("1".equals(source)) {
                    resource.setData(this.readBytes(inputStream));
                    resource.setUrl(" ");
                } else {
                    final String tenantId = RequestContext.get().getTenantId();
                    final String userId = RequestContext.get().getUserId();
                    // The suffix is the text after the last '.': "simhei.ttf" gives "ttf", and a
                    // name with no dot gives -1 + 1 = 0, so the whole name.
                    final String suffix = name.substring(name.lastIndexOf(46) + 1);
                    final String upPath = String.format("/%s/%s/%s/%s", "prtfont", tenantId, userId, UUID.randomUUID() + "." + suffix);
                    FileItem fileItem = new FileItem(name, upPath, inputStream);
                    // The random UUID makes each upload path distinct under prtfont/tenant/user.
                    fileItem.setCreateNewFileWhenExists(true);
                    resource.setUrl(FileServiceFactory.getAttachmentFileService().upload(fileItem));
                    resource.setData(null);
                }
                resource.setFilename(name);
                resource.setPowerscope("4");
                resource.setType("3");
                resource.setFiletype(name.substring(name.lastIndexOf(46) + 1));
                resource.setPrinttplid(String.valueOf(pkId));
                resource.setCreatorid(RequestContext.get().getCurrUserId());
                resource.setCreatetime(new Date());
                resource.setFilesize(fileSize);
                // rcid is set on the model just before the save, so a failing save still cancels
                // the operation through the catch.
                this.getModel().setValue("rcid", rcId);
                printBusinessService.saveTplResources(String.valueOf(pkId), Collections.singletonList(resource));
            } catch (Exception ex) {
                // Any failure cancels the operation with one generic message; the exception itself
                // is not logged.
                args.setCancel(true);
                args.setCancelMessage(ResManager.loadKDString("字体保存失败！", "PrtFontPlugin_0", "bos-print-business", new Object[0]));
            } finally {
                // The temp-file stream is closed whichever branch ran; a close error is only
                // logged.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException closeEx) {
                        log.error(closeEx);
                    }
                }
            }
        }
    }

    @Override
    public void upload(final UploadEvent evt) {
        evt.getSource();
        final Object[] urls = evt.getUrls();
        // Only the first uploaded file is read, and its info is cached before the font is parsed,
        // so a rejection below leaves it in the page cache.
        final Map<String, Object> fileInfo = (Map<String, Object>) urls[0];
        final String url = (String) fileInfo.get("url");
        this.getPageCache().put(CACHE_FONT_INFO, SerializeUtils.toJsonString(fileInfo));
        final TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (final InputStream inputStream = cache.getInputStream(url)) {
            // A file that is not a readable TrueType font throws here and is reported as an error
            // notification.
            final Font font = Font.createFont(Font.TRUETYPE_FONT, inputStream);
            // The Simplified Chinese font name fills name and alias and drives the duplicate
            // check; the English name becomes number.
            final String fontName = font.getFontName(Locale.SIMPLIFIED_CHINESE);
            final String fontCode = font.getFontName(Locale.ENGLISH);
            // The array's filters are combined, so a match needs the same name and either this
            // tenant or source "1"; a same-named font of another tenant with source "1" also
            // blocks the upload.
            final QFilter[] qFilters = {new QFilter("name", "=", fontName), new QFilter("tenantid", "=", RequestContext.get().getTenantId()).or(new QFilter("source", "=", "1"))};
            final boolean exists = QueryServiceHelper.exists("bos_prt_font", qFilters);
            if (exists) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前字体已经上传，请勿重复上传。", "PrtFontPlugin_3", "bos-print-business", new Object[0]));
                evt.setCancel(true);
                return;
            }
            this.getModel().setValue("name", fontName);
            this.getModel().setValue("alias", fontName);
            this.getModel().setValue("number", fontCode);
        } catch (Exception ex) {
            log.error(ex);
            this.getView().showErrorNotification(ex.getMessage());
            evt.setCancel(true);
        }
    }

    @Override
    public void remove(final UploadEvent evt) {
        // rcid is read before the fields are cleared so the stored resource can still be deleted.
        final DynamicObject obj = this.getModel().getDataEntity();
        final String rcId = obj.getString("rcid");
        this.getModel().setValue("name", "");
        this.getModel().setValue("billno", "");
        this.getModel().setValue("rcid", "");
        if (StringUtils.isNotBlank(rcId)) {
            printBusinessService.deleteFile(Long.parseLong(rcId));
        }
    }

    /**
     * Copies the whole stream in 4096-byte chunks until read returns -1; closing the stream is
     * left to the caller.
     */
    private byte[] readBytes(final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    private boolean isUploadFontFile() {
        final AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanel");
        final List<Map<String, Object>> data = attachmentPanel.getAttachmentData();
        // A null or empty attachment list means no font file was uploaded.
        return data != null && !data.isEmpty();
    }

    private void notifyFontChange() {
        // The font cache is keyed by tenant id, so only this tenant's entry is dropped.
        final String cacheKey = RequestContext.get().getTenantId();
        getFontCache().remove(new String[]{cacheKey});
        PrintControlUtils.removeCache();
    }

    /**
     * Gets or creates the local memory cache for region PrtDsRegion and group FontCacheGroup,
     * passing a timeout of 1800 and a memory size of 1000.
     */
    private static LocalMemoryCache getFontCache() {
        final CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(1800);
        info.setMaxMemSize(1000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("PrtDsRegion", "FontCacheGroup", info);
    }
}
