package kd.bos.print.core.execute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.watermark.WaterMark;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ctrl.reportone.r1.print.common.ImageUtil;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.FormDataVisitor;
import kd.bos.print.core.data.IPrintDataProvider;
import kd.bos.print.core.data.MainDataVisitor;
import kd.bos.print.core.data.R1PDataVisitor;
import kd.bos.print.core.data.RefDataVisitor;
import kd.bos.print.core.data.datasource.DsType;
import kd.bos.print.core.data.datasource.FormDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.datasource.RefDataSource;
import kd.bos.print.core.model.designer.ReportModel;
import kd.bos.print.core.plugin.PrintPluginProxy;

/**
 * 运行时模型：一个模板(设计模型)加上本次打印的单据、数据访问、插件与水印。
 * <p>
 * The data visitors are built on first use, at compute time, so they see the run mode and the
 * plugin proxy the engine has set by then (fast mode takes bigger batches). There is one visitor
 * per top-level data source: the main form (MainDataVisitor, iterating the bills in batches),
 * each referenced form (RefDataVisitor, re-filtered per bill by beginInit), and custom or
 * workflow data sources. Entry data sources ("formId.entry") are read through their form's
 * visitor. System and formula data sources need none.
 */
public class RuntimeModel {

    private static final Log log = LogFactory.getLog(RuntimeModel.class);

    private ReportModel reportModel;

    // 单据(表单)标识
    private String formId;
    // 要打印的单据主键
    private List<Object> pkIds;
    private String pageId;
    private String pkId;
    // 模板名称，输出文件以此命名
    private String pdfName;
    // 拼接打印
    private boolean splicePrint;
    private PrintPluginProxy pluginProxy;
    private WaterMark waterMark;

    private IPrintDataProvider dataProvider;
    private Map<String, PrtDataSource> dataSources = Collections.emptyMap();
    // 数据源名 -> 数据访问，首次取用时建立
    private Map<String, R1PDataVisitor> visitors;

    public RuntimeModel(ReportModel reportModel) {
        this.reportModel = reportModel;
    }

    public ReportModel getReportModel() {
        return reportModel;
    }

    public void setReportModel(ReportModel reportModel) {
        this.reportModel = reportModel;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    /**
     * The bills to print, in print order. Takes effect for visitors not yet built.
     */
    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public String getPdfName() {
        return pdfName;
    }

    public void setPdfName(String pdfName) {
        this.pdfName = pdfName;
    }

    public boolean isSplicePrint() {
        return splicePrint;
    }

    public void setSplicePrint(boolean splicePrint) {
        this.splicePrint = splicePrint;
    }

    /**
     * The template's plugins; null when it has none.
     */
    public PrintPluginProxy getPluginProxy() {
        return pluginProxy;
    }

    public void setPluginProxy(PrintPluginProxy pluginProxy) {
        this.pluginProxy = pluginProxy;
    }

    /**
     * Null when no watermark is printed.
     */
    public WaterMark getWaterMark() {
        return waterMark;
    }

    public void setWaterMark(WaterMark waterMark) {
        this.waterMark = waterMark;
    }

    public IPrintDataProvider getDataProvider() {
        return dataProvider;
    }

    /**
     * Connects the data: the provider loads the rows of the data sources the template uses, keyed
     * by data source name (main form id, referenced form id, custom name ...). Visitors built
     * before are dropped.
     */
    public void hookDataProvider(IPrintDataProvider dataProvider, Map<String, PrtDataSource> dataSources) {
        this.dataProvider = dataProvider;
        this.dataSources = dataSources == null ? Collections.emptyMap() : dataSources;
        this.visitors = null;
    }

    /**
     * The visitor of a data source by its name: for the main form a MainDataVisitor. A form
     * without data sources (a system template, or no data connected) gets a main visitor that runs
     * the pages once with an empty row. Null for names the template does not use.
     */
    public R1PDataVisitor getDataVisitor(String dsName) {
        Map<String, R1PDataVisitor> map = getVisitors();
        if (dsName == null) {
            return null;
        }
        R1PDataVisitor visitor = map.get(dsName);
        if (visitor != null || !StringUtils.equals(dsName, formId)) {
            return visitor;
        }
        // 模板的主数据源与打印的表单标识不同名时，仍用主数据访问
        for (R1PDataVisitor v : map.values()) {
            if (v instanceof MainDataVisitor) {
                return v;
            }
        }
        MainDataVisitor single = new SingleRunVisitor(new MainDataSource(dsName, DsType.MAIN, dsName));
        map.put(dsName, single);
        return single;
    }

    /**
     * 开始输出一张单据(主数据的一行)前调用：引入单据的数据按本单据的关联值重新过滤并在下次取用时重新加载。
     * The main visitor is not reset: resetting it would load the next batch of bills.
     */
    public void beginInit() {
        for (R1PDataVisitor visitor : getVisitors().values()) {
            if (visitor instanceof RefDataVisitor) {
                try {
                    ((RefDataVisitor) visitor).notifyRefDsUpdateParam();
                } catch (RuntimeException e) {
                    log.error("引入单据关联条件更新失败：" + visitor.getDataSource(), e);
                }
                visitor.reset();
            }
        }
    }

    /**
     * 图片内容：先由数据提供者按地址取(可识别模板资源等)，取不到时按地址直接读取；都取不到为 null。
     */
    public byte[] getImageByte(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        byte[] imageByte = null;
        if (dataProvider != null) {
            try {
                imageByte = dataProvider.getImageByte(url);
            } catch (RuntimeException e) {
                log.error("获取图片失败：" + url, e);
            }
        }
        if (imageByte == null) {
            imageByte = ImageUtil.getImageByUrl(url);
        }
        return imageByte;
    }

    private Map<String, R1PDataVisitor> getVisitors() {
        if (visitors == null) {
            visitors = buildVisitors();
        }
        return visitors;
    }

    private Map<String, R1PDataVisitor> buildVisitors() {
        Map<String, R1PDataVisitor> map = new LinkedHashMap<>();
        MainDataVisitor mainVisitor = null;
        // 先建主数据访问，引入单据依赖它的关联值
        for (Map.Entry<String, PrtDataSource> entry : dataSources.entrySet()) {
            PrtDataSource ds = entry.getValue();
            if (ds instanceof MainDataSource) {
                MainDataVisitor visitor = new MainDataVisitor(ds);
                visitor.setDelegate(dataProvider);
                if (pkIds != null && !pkIds.isEmpty()) {
                    visitor.setPkIds(new ArrayList<>(pkIds));
                }
                map.put(entry.getKey(), visitor);
                if (mainVisitor == null || StringUtils.equals(entry.getKey(), formId)) {
                    mainVisitor = visitor;
                }
            }
        }
        for (Map.Entry<String, PrtDataSource> entry : dataSources.entrySet()) {
            PrtDataSource ds = entry.getValue();
            DsType dsType = ds.getDsType();
            R1PDataVisitor visitor;
            if (ds instanceof MainDataSource) {
                continue;
            } else if (ds instanceof RefDataSource) {
                visitor = new RefDataVisitor(ds);
                visitor.hookRelayMainVisitor(mainVisitor);
            } else if (ds instanceof FormDataSource) {
                visitor = new FormDataVisitor(ds);
            } else if (dsType == null || dsType == DsType.SYS || dsType == DsType.FORMULA) {
                continue;
            } else {
                // 自定义数据源、审批记录等：整份数据
                visitor = new R1PDataVisitor(ds);
            }
            visitor.setDelegate(dataProvider);
            map.put(entry.getKey(), visitor);
        }
        return map;
    }

    /**
     * 没有主数据时的主数据访问：一行空数据，页面只输出一次。
     */
    private static final class SingleRunVisitor extends MainDataVisitor {

        SingleRunVisitor(MainDataSource dataSource) {
            super(dataSource);
        }

        @Override
        protected void init() {
            if (cacheRows == null) {
                cacheRows = new ArrayList<>(1);
                cacheRows.add(new DataRowSet());
            }
        }

        @Override
        public boolean hasNext() {
            init();
            return cursor < cacheRows.size();
        }

        @Override
        public void setPkIds(List<Object> pkIds) {
            // 无需按主键分批
        }
    }
}
