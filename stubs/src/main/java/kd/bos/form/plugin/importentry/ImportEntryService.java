package kd.bos.form.plugin.importentry;

import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.importentry.resolving.ImportEntryContext;
import kd.bos.form.plugin.importentry.resolving.ImportEntryResolver;
import kd.bos.form.plugin.importentry.strategy.ImportEntryThread;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * Host stand-in: the entry-import framework's start, as its import form does it once the user
 * uploaded the file: every entry of the bill is bound to the sheet of the same key, the worker of
 * the chosen type (a registered name or class, an ImportEntryThread made with the context) runs
 * on a thread pool while the file's rows are read into the context's queue (see
 * ImportEntryResolver for the template layout). Waits for both to end.
 */
public final class ImportEntryService {

    private static final Log LOG = LogFactory.getLog(ImportEntryService.class);

    private ImportEntryService() {
    }

    /**
     * @param view the view the import runs in; getView(topPageId) must give the bill
     * @param topPageId the page id of the open bill that gets the rows
     * @param fileUrl the uploaded file in the attachment file service
     * @param type the worker type, e.g. "insertEntryRows"
     * @return the import's context, with its loggers and progress
     */
    public static ImportEntryContext start(IFormView view, String topPageId, String fileUrl, String type) {
        IFormView topView = view.getViewNoPlugin(topPageId);
        DynamicObjectType billType = topView.getModel().getDataEntity(true).getDynamicObjectType();
        BidiMap<String, String> entrySheets = new DualHashBidiMap<>();
        for (IDataEntityProperty p : billType.getProperties()) {
            if (p instanceof EntryProp) {
                entrySheets.put(p.getName(), p.getName());
            }
        }
        ImportEntryContext ctx = new ImportEntryContext(view, topPageId, fileUrl, entrySheets);
        ImportEntryThread worker;
        try {
            worker = (ImportEntryThread) TypesContainer.getOrRegister(type).getConstructor(ImportEntryContext.class)
                    .newInstance(ctx);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("引入类型不存在：" + type);
        }
        // reading has begun before the worker looks at the queue
        ctx.setCompleted(Boolean.FALSE);
        ExecutorService pool = ThreadPools.newCachedExecutorService("importentry");
        try {
            Future<Object> reading = pool.submit(() -> {
                try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
                    new ExcelReader().read(in, new ImportEntryResolver(ctx, billType));
                } catch (Exception e) {
                    LOG.error("import entry file unreadable: " + fileUrl, e);
                    ctx.getImportLogger().log(0, "引入文件无法读取：" + e.getMessage());
                } finally {
                    ctx.setCompleted(Boolean.TRUE);
                }
                return null;
            });
            Future<Object> working = pool.submit(worker);
            reading.get();
            working.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(cause.getMessage());
        } finally {
            pool.shutdown();
        }
        return ctx;
    }
}
