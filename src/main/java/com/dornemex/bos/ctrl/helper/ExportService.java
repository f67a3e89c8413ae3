/*
 * Turns print templates and their data providers into PDF, Excel or image output. Each template is
 * read into a report model and may have its left and top margins removed. It is then wrapped in a
 * runtime model linked to its data provider, given a watermark and handed to an R1PrintBrowser
 * helper bound to a NotePrinter. Single-model exports build a fresh NotePrinter each time. The
 * list-based PDF and Excel exports first run prepareCrossPrint, which clears this instance's
 * shared NotePrinter and creates one print job per template, and then export from that shared
 * printer.
 */
package com.dornemex.bos.ctrl.helper;

import com.dornemex.bos.ctrl.common.util.PrintFontUtil;
import com.dornemex.bos.ctrl.kdf.form2.ui.INotePrintHelper;
import com.dornemex.bos.ctrl.kdf.form2.ui.NotePrinter;
import com.dornemex.bos.ctrl.reportone.r1.common.R1Exception;
import com.dornemex.bos.ctrl.reportone.r1.common.designercore.gui.core.ToolboxLoader;
import com.dornemex.bos.ctrl.reportone.r1.common.designercore.model.ReportModel;
import com.dornemex.bos.ctrl.reportone.r1.common.designercore.model.io.DataXmlTrans;
import com.dornemex.bos.ctrl.reportone.r1.common.designercore.model.io.IR1XmlReader;
import com.dornemex.bos.ctrl.reportone.r1.print.browser.R1PrintBrowser;
import com.dornemex.bos.ctrl.reportone.r1.print.config.R1PrintConfigReader;
import com.dornemex.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;
import com.dornemex.bos.ctrl.reportone.r1.print.designer.model.R1PrintModelHelper;
import com.dornemex.bos.ctrl.reportone.r1.print.designer.model.io.R1PrintXmlReader;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.RuntimeModel;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.watermark.WaterMark;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mservice.svc.watermark.IWaterMarkProxy;
import kd.bos.service.ServiceFactory;

/**
 * 打印导出服务
 */
public class ExportService {

    private static final String MODEL_ERROR_MSG = "套打模型生成错误";

    private static final  String EXPORT_SERVICE_0 = "ExportService_0";

    private static final String BOS_PRINT_ENGINE = "bos-print-engine";

    /**
     * opt 参数
     */
    private Map<String, Object> para = new HashMap<>(16);

    /**
     * The same map is read by loadR1Model for the removemargin flag and is passed to exportToXls;
     * setPara replaces it, and a null map makes loadR1Model skip margin removal.
     */
    public Map<String, Object> getPara() { return para; }

    public void setPara(Map<String, Object> para) { this.para = para; }

    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(ExportService.class);

    /**
     * 复用的打印对象，首次使用时创建
     */
    private NotePrinter _notePrinter;

    /**
     * 获取一个打印类
     *
     * @return 打印类对象
     */
    protected NotePrinter getNotePrinter() {
        // The printer is created on first use and kept for the life of this service, so successive
        // cross-print calls on one instance reuse the same printer.
        if (_notePrinter == null) {
            _notePrinter = new NotePrinter();
        }
        return _notePrinter;
    }

    /**
     * 根据模板编码导出pdf
     * @param templateFormId
     * @param dataProvider
     * @param outputStream
     * @return
     */
    public boolean exportPdf(String templateFormId, IPrintDataProvider dataProvider, OutputStream outputStream) {
        // Resolves the template's id from its form number, then reads its runtime form metadata
        // and casts it to PrintMetadata.
        PrintMetadata metadata = (PrintMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(templateFormId, MetaCategory.Form), MetaCategory.Form);

        RuntimeModel rm = null;
        // Any failure while building the model is logged and rethrown as a KDException carrying
        // the localized model-error message.
        try {
            rm = loadR1Model(metadata, dataProvider);
        } catch (Exception e) {
            log.error(MODEL_ERROR_MSG, e);
            throw new KDException(e, BosErrorCode.systemError, ResManager.loadKDString(MODEL_ERROR_MSG, EXPORT_SERVICE_0, BOS_PRINT_ENGINE));
        }

        return exportPdf(rm, dataProvider, outputStream);
    }

    /**
     * pdf
     * @param metadata
     * @param dataProvider
     * @param outputStream
     */
    public boolean exportPdf(PrintMetadata metadata, IPrintDataProvider dataProvider, OutputStream outputStream) {
        RuntimeModel rm = null;
        try {
            rm = loadR1Model(metadata, dataProvider);
        } catch (Exception e) {
            log.error(MODEL_ERROR_MSG, e);
            throw new KDException(e, BosErrorCode.systemError, ResManager.loadKDString(MODEL_ERROR_MSG, EXPORT_SERVICE_0, BOS_PRINT_ENGINE));
        }

        return exportPdf(rm, dataProvider, outputStream);
    }

    /**
     * pdf
     * @param model
     * @param dataProvider
     * @param outputStream
     */
    public boolean exportPdf(RuntimeModel model, Object dataProvider , OutputStream outputStream) {
        //支持水印打印
        NotePrinter printer = new NotePrinter();
        // The watermark chosen in loadR1Model is copied onto this fresh printer before the helper
        // is bound to it.
        printer.getPrinter().setWaterMark(model.getWaterMark());

        INotePrintHelper printHelper = createPrintHelper(printer, dataProvider);
        // Returns true whenever exportPDF returns normally; failures surface only as exceptions.
        printHelper.exportPDF(model, outputStream);

        return true;
    }

    public List<BufferedImage> exportJpg(PrintMetadata metadata, IPrintDataProvider dataProvider) {
        RuntimeModel rm = null;
        try {
            rm = loadR1Model(metadata, dataProvider);
        } catch (Exception e) {
            log.error(MODEL_ERROR_MSG, e);
            throw new KDException(e, BosErrorCode.systemError, ResManager.loadKDString(MODEL_ERROR_MSG, EXPORT_SERVICE_0, BOS_PRINT_ENGINE));
        }

        return exportJpg(rm, dataProvider);
    }

    /**
     * jpg
     * @param model
     * @param dataProvider
     */
    public List<BufferedImage> exportJpg(RuntimeModel model, Object dataProvider) {

        // Uses a new NotePrinter on every call rather than the shared one. Like exportPdf, it
        // carries the model's watermark.
        NotePrinter printer = new NotePrinter();
        printer.getPrinter().setWaterMark(model.getWaterMark());
        INotePrintHelper printHelper = createPrintHelper(printer, dataProvider);
        return printHelper.exportJPG(model);
    }

    /**
     * 导出pdf
     *
     * @param templateMatadatas 模板元数据集合
     * @param dataProviders     数据集合
     * @param outputStream      输出流
     * @return 是否成功
     */
    public boolean exportPdf(List<PrintMetadata> templateMatadatas, List<IPrintDataProvider> dataProviders, OutputStream outputStream) {
        StringBuilder prompt = prepareCrossPrint(templateMatadatas, dataProviders);
        // A non-null prompt is logged and reported as false without anything being written.
        if (prompt != null) {
            log.error(prompt.toString());
            return false;
        } else {
            try {
                String name = "";
                // The PDF is named after the first template's localized name, or an empty string
                // when the list is empty.
                if (!templateMatadatas.isEmpty()) {
                    name = templateMatadatas.get(0).getName().getLocaleValue();
                }

                // Exports from the shared printer that prepareCrossPrint has just filled with one
                // print job per template.
                getNotePrinter().getPrinter().getIOManager().exportToPdf(name, outputStream);
            } finally {
                log.error(Thread.currentThread().getName());
                // The stream is closed here whether or not the export succeeded, so callers must
                // not write to it afterwards; a failed close is logged, not thrown.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
        return true;
    }

    public boolean exportXls(List<PrintMetadata> templateMatadatas, List<IPrintDataProvider> dataProviders, OutputStream outputStream) {
        StringBuilder prompt = prepareCrossPrint(templateMatadatas, dataProviders);
        if (prompt != null) {
            log.error(prompt.toString());
            return false;
        } else {
            try {

                String name = "";
                if (!templateMatadatas.isEmpty()) {
                    name = templateMatadatas.get(0).getName().getLocaleValue();
                }

                // Follows the same flow as the list-based exportPdf, except that the para options
                // are passed to the Excel export.
                getNotePrinter().getPrinter().getIOManager().exportToXls(name, outputStream, getPara());
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
        return true;
    }



    /**
     * 创建打印工具
     *
     * @param notePrinter
     * @param dataProvider
     * @return
     */
    protected INotePrintHelper createPrintHelper(NotePrinter notePrinter, Object dataProvider) {
        // Each call returns a new helper in cross-print mode that is bound to the given printer's
        // control.
        INotePrintHelper helper = new R1PrintBrowser();
        helper.setCrossPrint(true);
        helper.setPrinterCtrl(notePrinter.getPrinter());

        return helper;
    }

    /**
     * 加载r1模型
     * @param metadata
     * @param dataProvider
     * @return
     * @throws R1Exception
     */
    private RuntimeModel loadR1Model(PrintMetadata metadata, IPrintDataProvider dataProvider) throws R1Exception {
        //套打
        IR1XmlReader rd = new R1PrintXmlReader();

        try {
            // The node configuration stream builds the XML transformation chain that the reader
            // applies to the template. The stream is closed as soon as the chain is set, and an
            // IOException becomes a KDBizException.
            try (InputStream nodeIs = R1PrintConfigReader.getNodes()) {
                ArrayList xmlTransChain = ToolboxLoader.createXmlTransChain(nodeIs);
                rd.setXmlTransChain(xmlTransChain);
            }

        } catch (IOException e) {
            log.error(e);
            throw new KDBizException("create TransChain Error");
        }
        // The main entity type's name keys the cached watermark lookup below.
        String formId = dataProvider.getMainEntityType().getName();
        ReportModel rm = rd.fromXml(metadata, new DataXmlTrans());
        //按参数去除打印模型的左、上边距
        if (para != null && para.get("removemargin") != null && (boolean) para.get("removemargin")) {
            R1PrintModelHelper.getPrintInfo(rm).setMarginLeft(0);
            R1PrintModelHelper.getPrintInfo(rm).setMarginTop(0);
        }

        RuntimeModel runtimeModel = new RuntimeModel(rm);
        //连接数据
        runtimeModel.setPdfName(metadata.getName().getLocaleValue());
        runtimeModel.setPluginProxy(dataProvider.getPluginProxy());
        runtimeModel.setPageId(dataProvider.getPageId());
        // Only the first primary key is used, and only when the list exists, is not empty and its
        // first entry is not null.
        if(dataProvider.getPkIds() != null && !dataProvider.getPkIds().isEmpty() && dataProvider.getPkIds().get(0) != null){
            runtimeModel.setPkId(dataProvider.getPkIds().get(0).toString());
        }
        runtimeModel.hookDataProvider(dataProvider, null);

        //通过缓存获取水印
        IWaterMarkProxy waterMarkProxy = (IWaterMarkProxy) ServiceFactory.getService(IWaterMarkProxy.class);
        //获取license水印
        ILicenseService licenseService = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
        String licenseType = licenseService.getLicenseType();
        WaterMark wm = null;
        // A non-blank license type takes precedence: it becomes a text watermark that shows that
        // type, with text type and type set to "1" and no picture. Otherwise the form's cached
        // watermark is used.
        if (StringUtils.isNotBlank(licenseType)) {
            wm = new WaterMark();
            wm.setText(licenseType);
            wm.setTextType("1");
            wm.setType("1");
            wm.setPicture("");
        } else {
            wm = waterMarkProxy.loadFromCache(formId);
        }

        runtimeModel.setWaterMark(wm);

        // Fonts are initialized after the model is fully set up, on every model load.
        PrintFontUtil.initFonts();
        return runtimeModel;
    }

    /**
     * 准备套打
     *
     * @param templateMatadatas 模板元数据
     * @param dataProviders     数据集合
     * @return 提示语
     */
    protected StringBuilder prepareCrossPrint(List<PrintMetadata> templateMatadatas, List<IPrintDataProvider> dataProviders) {
        // Both lists are indexed together, so dataProviders needs at least as many entries as
        // templateMatadatas; an empty template list only clears the printer and returns.
        int len = templateMatadatas.size();
        //清除缓存
        getNotePrinter().getPrinter().clear();

        INotePrintHelper[] browsers = new INotePrintHelper[len];
        Object[] model = new Object[len];
        for (int i = 0; i < len; i++) {
            try {
                model[i] = loadR1Model(templateMatadatas.get(i), dataProviders.get(i));
            } catch (R1Exception e) {
                log.error(e.getMessage(), e);
                throw new KDException(e, BosErrorCode.systemError, ResManager.loadKDString(MODEL_ERROR_MSG, EXPORT_SERVICE_0, BOS_PRINT_ENGINE));
            }

            NotePrinter printer = getNotePrinter();
            // The shared printer's watermark is overwritten on each pass, so after the loop it
            // holds the last template's watermark.
            printer.getPrinter().setWaterMark(((RuntimeModel) model[i]).getWaterMark());

            browsers[i] = createPrintHelper(getNotePrinter(), dataProviders.get(i));
            // Every helper is bound to the same shared printer, and each one in turn initializes
            // the print control and creates its model's print job.
            browsers[i].initPrintCtrl(model[i]);
            browsers[i].createPrintJob(model[i]);
            browsers[i].setCrossPrint(true);
            browsers[i].setCustomizePrintJobConfig(null);
        }
        // Reaching this line means every template loaded, because model errors are thrown; the
        // callers therefore always go on to export.
        return null;
    }

}
