/*
 * Upgrades an old print template to the new print metadata model and scores the result. transform
 * runs transformControl first, which fixes keys, grid rows, nested grids and detail cells in
 * place, fills a shared context map and converts each remaining control. initNewMeta then copies
 * template properties and adds template-level notices into the same map. The paper is converted,
 * all controls go on one page, and setCompatibilityAndDesc turns the collected
 * ConversionExceptions into a score, a conversion rate and a description. The context map is the
 * state these steps share, and its error list must exist before any setError call.
 */
package kd.bos.print.business.metedata.transformer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.print.control.Amount;
import kd.bos.metadata.print.control.Barcode;
import kd.bos.metadata.print.control.BaseContainer;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.metadata.print.control.BaseGrid;
import kd.bos.metadata.print.control.DataCell;
import kd.bos.metadata.print.control.DataGrid;
import kd.bos.metadata.print.control.DataRow;
import kd.bos.metadata.print.control.Image;
import kd.bos.metadata.print.control.Label;
import kd.bos.metadata.print.control.LayoutCell;
import kd.bos.metadata.print.control.LayoutColumn;
import kd.bos.metadata.print.control.LayoutRow;
import kd.bos.metadata.print.control.SubDataGrid;
import kd.bos.metadata.print.control.Text;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.Paper;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGridRow;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.print.business.designer.datasource.DataSourceInfo;
import kd.bos.print.business.designer.datasource.PrtDataSourceUtil;
import kd.bos.print.business.metedata.bean.MetaUpdatReport;
import kd.bos.print.business.metedata.bean.MetaUpdateResult;
import kd.bos.print.business.metedata.transformer.convert.ConversionException;
import kd.bos.print.business.metedata.transformer.convert.ConversionUtils;
import kd.bos.print.business.metedata.transformer.convert.converter.ConvertResult;
import kd.bos.print.business.metedata.transformer.convert.support.GenericConversionService;
import kd.bos.print.business.metedata.transformer.convert.support.PaperConverter;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;

import org.apache.commons.beanutils.BeanUtils;

/**
 * @Description 元数据转换
 */
public class MetaTransformer extends Transformer<PrintMetadata, kd.bos.print.api.metedata.PrintMetadata> {
    private static final Log log = LogFactory.getLog(BosPrintBusinessServiceImpl.class);
    /**
     * Turns each old control into a ConvertResult holding the new Control and its
     * ConversionExceptions; transformControl calls it once per control that is not folded into a
     * data cell and skips a null result.
     */
    private GenericConversionService genericConversionService;

    /**
     * The checked exceptions can only come from constructing the conversion service and are passed
     * on to the caller.
     */
    public MetaTransformer() throws InstantiationException, IllegalAccessException {
        genericConversionService = new GenericConversionService();
    }

    /**
     * @Description 新版模板初始化
     */
    private void initNewMeta(PrintMetadata source, kd.bos.print.api.metedata.PrintMetadata result, Map ctx) {
        // Copies same-named bean properties from the old template onto the new one; the entity id
        // read a few lines below and the key later given to the paper are taken from result after
        // this step. A copy failure is only logged and the method goes on with whatever was
        // copied.
        try {
            BeanUtils.copyProperties(result, source);
        } catch (Exception e) {
            log.error(e);
        }
        // The report is stored under "report" so setCompatibilityAndDesc can read it later; ctx
        // must already hold the "error" list that transformControl creates, or setError fails.
        MetaUpdatReport metaUpdatReport = new MetaUpdatReport();
        ctx.put("report", metaUpdatReport);
        result.setVersion("2");
        List<ConversionException> conversionExceptionList = (List<ConversionException>) metaUpdatReport.getFixTips().get
                ("error");
        // A custom data source or any plugin adds a weight-5 notice and marks one of one controls
        // as failed; these counts are overwritten later whenever at least one control was
        // converted.
        if (source.getRootAp().getCustomDataSource() != null) {
            ConversionException conversionException = new ConversionException(source.getRootAp().toString(), "自定义数据源", "error", "不可调整", "存在自定义数据源未处理", 5);
            setError(conversionException, ctx);
            metaUpdatReport.setControlsNum(1);
            metaUpdatReport.setErrorControlsNum(1);
        }
        if (source.getRootAp().getPlugins() != null && source.getRootAp().getPlugins().size() > 0) {
            ConversionException conversionException = new ConversionException(source.getRootAp().toString(), "存在插件", "error", "不可调整", "模板存在插件，目前暂不支持插件的转换", 5);
            setError(conversionException, ctx);
            metaUpdatReport.setControlsNum(1);
            metaUpdatReport.setErrorControlsNum(1);
        }
        // The referenced query data sources are a JSON list of maps with a "number" entry; each
        // map gains its entity id and form id and the list is written back as refDs, so a blank
        // value becomes an empty JSON array. When several references point to other entities,
        // "refDS" keeps only the data source of the last one.
        String json = source.getRootAp().getRefQueryDataSource();
        List<Map> mapList = new ArrayList<>();
        if (StringUtils.isNotBlank(json)) {
            mapList = SerializeUtils.fromJsonString(json, List.class);
            for (Map map : mapList) {
                String number = (String) map.get("number");
                String entityId = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
                map.put("entityId", entityId);
                map.put("formId", number);
                DataSourceInfo dataSourceInfo = PrtDataSourceUtil
                        .buildDataSource(entityId);
                if (!entityId.equals(source.getEntityId())) {
                    ctx.put("refDS", dataSourceInfo);
                }
            }
        }
        result.setRefDs(JSON.toJSONString(mapList));
        result.setName(ConversionUtils.getNameByLocaleString(source.getName()));

        // Uses the entity id copied onto result by copyProperties, so this must stay after that
        // call.
        result.setFormId(MetadataDao.getNumberById(result.getEntityId()));
        result.setType("PrintMetadata");
    }

    /**
     * Appends to the list stored under "error"; ctx must come from transformControl, which creates
     * that list, otherwise the get returns null and the add throws.
     */
    public static void setError(ConversionException conversionException, Map ctx) {
        List<ConversionException> conversionExceptions = (List<ConversionException>) ctx.get("error");
        conversionExceptions.add(conversionException);
    }

    /**
     * @Description 纸张转换
     */
    private ConvertResult transformPaper(PrintMetadata source, kd.bos.print.api.metedata.PrintMetadata result) {
        // result is not used; the paper is built only from the old root panel.
        return new PaperConverter().convert(source.getRootAp());
    }

    /**
     * Returns the index of the first row whose type is exactly "detail", or 0 when there is none,
     * so a grid without such a row treats index 0 as its detail row.
     */
    private int findDeatilRowIndex(List<BaseControl<?>> baseControls) {
        for (BaseControl baseControl : baseControls
        ) {
            if (baseControl instanceof DataRow) {
                DataRow dataRow = (DataRow) baseControl;
                if ("detail".equals(dataRow.getRowType())) {
                    return dataRow.getIndex();
                }
            }
        }
        return 0;
    }

    /**
     * Retypes every row by its position relative to the detail row: above it a title row of type
     * Normal, at it Detail, below it Statistic with every data cell marked "stat". Example with
     * rows at indexes 0, 1, 2 and the detail row at 1: 0 becomes Normal, 1 Detail, 2 Statistic,
     * and the method returns true. Group rows get a manual notice but are still retyped by the
     * same rule.
     */
    private boolean fixDataGridByStat(DataGrid dataGrid, Map ctx) {
        boolean hasStatRow = false;
        int deailRowIndex = findDeatilRowIndex(dataGrid.get());
        for (BaseControl baseControl : dataGrid.get()
        ) {
            if (baseControl instanceof DataRow) {
                DataRow dataRow = (DataRow) baseControl;
                if (dataRow.getRowType() != null && dataRow.getRowType().contains("group")) {
                    ConversionException conversionException = new ConversionException(baseControl.toString(), "数据表格分组行", "manual", "需在新模板中自行添加分组行", "分组行不支持升级", 1);
                    setError(conversionException, ctx);
                }
                // 设计原则，在明细行上方的为标题行，在明细行下方的为合计行；
                if (baseControl.getIndex() > deailRowIndex) {
                    hasStatRow = true;
                    baseControl.setName(new LocaleString("合计行"));
                    dataRow.setRowType("Statistic");
                    List<BaseControl<?>> controls = ((DataRow) baseControl).get();
                    for (BaseControl baseControl1 : controls
                    ) {
                        if (baseControl1 instanceof DataCell) {
                            DataCell dataCell = (DataCell) baseControl1;
                            dataCell.setCellType("stat");
                        }
                    }
                } else if (baseControl.getIndex() < deailRowIndex) {
                    baseControl.setName(new LocaleString("标题行"));
                    dataRow.setRowType("Normal");
                } else {
                    baseControl.setName(new LocaleString("数据行"));
                    dataRow.setRowType("Detail");
                }
            }
        }
        return hasStatRow;
    }

    /**
     * Adds key to the set and reports whether it was already there, judged by the size not
     * growing; a null key counts as well, since HashSet accepts one null.
     */
    private boolean duplicateEntry(String key, Set set) {
        int size = set.size();
        set.add(key);
        if (set.size() > size) {
            return false;
        }
        return true;
    }

    /**
     * @Description 控件转换，获取需要更新的控件数并返回转换后的新控件
     */
    private Map transformControl(String newTplId, PrintMetadata source, kd.bos.print.api.metedata.PrintMetadata result) {
        List<BaseControl<?>> items = source.getItems();
        // Ids collected here belong to controls that fixDataGridCell folds into or drops with
        // their data cell; such controls are not converted on their own.
        List<String> undoids = new ArrayList<>(16);
        Class clz = null;
        try {
            // The class is looked up by name so its private mapItems field can be read by
            // reflection below.
            clz = Class.forName("kd.bos.metadata.form.PrintMetadata");
        } catch (ClassNotFoundException e) {
            log.error(e);
            throw new KDBizException("MetaTransformer transformControl class forName kd.bos.metadata.form" +
                    ".PrintMetadata not found");
        }
        Map<String, BaseControl<?>> mapItems = null;
        Map<String, Object> context = new HashMap<String, Object>();
        // Each referenced data source is built once and stored under "refDS" plus its number, so
        // it can be looked up by number during conversion.
        String json = source.getRootAp().getRefQueryDataSource();
        List<Map> mapList = new ArrayList<>();
        if (StringUtils.isNotBlank(json)) {
            mapList = SerializeUtils.fromJsonString(json, List.class);
            for (Map map : mapList) {
                String number = (String) map.get("number");
                String entityId = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
                DataSourceInfo dataSourceInfo = PrtDataSourceUtil
                        .buildDataSource(entityId);
                context.put("refDS" + number, dataSourceInfo);
            }
        }

        // The shared error list must be in place before any setError call, including those made
        // later in initNewMeta.
        context.put("error", new ArrayList<ConversionException>());
        context.put("entityId", source.getEntityId());
        context.put("paperId", source.getRootAp().getId());
        DataSourceInfo dataSourceInfo = PrtDataSourceUtil
                .buildDataSource(source.getEntityId(), true);
        context.put("dataSourceInfo", dataSourceInfo);
        //避免key相同
        int n = 0;
        try {
            Field nameField;
            // If reading the field fails or a null is hit, the rest of this block is skipped:
            // undoids stays empty, mapItems, hasSub and dataBaseInfo are not stored, and the
            // conversion loop below still runs.
            if ((nameField = clz.getDeclaredField("mapItems")) != null) {
                ReflectionUtils.makeAccessible(nameField);
                Set<String> controlCodeSet = new HashSet<>();
                mapItems = (Map<String, BaseControl<?>>) nameField.get(source);

                //处理：明细行/合计行/表格行中只包含明细表格的情形，按照明细行的升级规则来处理
                undoids = fixDataGridCell(items, mapItems);
                for (BaseControl baseControl : items) {
                    //平台控件key可能重复，为其做key的去重逻辑处理，key一般有字母加数字组成，在处理key的时候，为其加上@和序号变成唯一
                    if (duplicateEntry(baseControl.getKey(), controlCodeSet)) {
                        String key = baseControl.getKey() + "@" + n + "";
                        baseControl.setKey(key);
                        n++;
                    }
                    //子表格有差异
                    if (baseControl instanceof SubDataGrid) {
                        ConversionException conversionException = new ConversionException(baseControl.toString(),
                                "子数据表单转换异常", "manual", "需自行调整", "子数据表格升级存在差异，可在画布中重新调整", 5);
                        setError(conversionException, context);
                    }
                    if (baseControl instanceof BaseGrid) {
                        BaseGrid baseGrid = (BaseGrid) baseControl;
                        // Stores the grid's last row under the grid id. A grid with no DataRow or
                        // LayoutRow makes findLastRow throw IndexOutOfBoundsException, which the
                        // catch below does not cover, so it leaves this method.
                        setGridInfo((BaseGrid) baseControl, context);
                        // Only grids that have their own background colour pass it down to their
                        // cells.
                        if (baseControl.getBackColor() != null) {
                            fixGridBackColor(baseGrid);
                        }
                        if (baseControl instanceof DataGrid) {
                            //查看表格中是否自上而下按照标题数据合计序;统计行在新模版中并没有明显的rowType标准，该rowType是用于区分内部样式标准的;
                            DataGrid dataGrid = (DataGrid) baseControl;
                            boolean hasStatRow = fixDataGridByStat(dataGrid, context);
                            // The flag is true when any row lies below the detail row, and it is
                            // kept per grid key.
                            context.put("hasStatRow" + dataGrid.getKey(), hasStatRow);
                        }

                    }
                    if (baseControl instanceof LayoutRow || baseControl instanceof DataRow) {
                        // Rows set to adjust their height have every child marked with WrapLine
                        // before conversion.
                        setTranfromRow(baseControl);
                    }
                }
                context.put("mapItems", mapItems);
                context.put("hasSub", false);
                setDataBaseInfo(source, context);
            }
        } catch (NoSuchFieldException | IllegalAccessException | NullPointerException e) {
            log.error(e.getMessage());
        }
        List pages = new ArrayList<Control>();
        boolean hasInnerGird = false;
        for (BaseControl baseControl : items
        ) {
            //表格，并且不是直接在画布上
            String bcPid = baseControl.getParentId();
            String apId = source.getRootAp().getId();
            List<ConversionException> conversionExceptions = new ArrayList<>();
            // Grids whose parent is not the root panel, other than SubDataGrid, are moved onto the
            // canvas with absolute coordinates.
            if (baseControl instanceof BaseGrid && !bcPid.equals(apId) && !(baseControl instanceof SubDataGrid)) {
                //存在表格嵌套情况
                fixInnerGrid(source, (BaseGrid) baseControl);
                // Only the first nested grid adds a notice, with weight 0, so nesting does not
                // lower the score however many grids are moved.
                if (!hasInnerGird) {
                    ConversionException conversionException = new ConversionException(baseControl.toString(), "网格嵌套", "manual", "无影响", "表格嵌套：所有表格容器提取到画布层作为独立控件", 0);
                    setError(conversionException, context);
                    hasInnerGird = true;
                }
            }
            //图片
            if (baseControl instanceof Image) {
                Image image = (Image) baseControl;
                image.setScript(newTplId);
            }
            try {
                // Controls folded into data cells are skipped; an exception from a converter is
                // only logged and drops just that control from the result.
                if (isNeedUpdate(undoids, baseControl.getId())) {
                    ConvertResult<Control> obj = (ConvertResult<Control>) genericConversionService.convert(baseControl, context);
                    if (obj != null) {
                        fixControl(obj.getTarget());
                        obj.getErrors().addAll(conversionExceptions);
                        pages.add(obj);
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
        // Returns the whole context, with the converted results under "pages", so transform can
        // hand it on to initNewMeta and the report.
        context.put("pages", pages);
        return context;
    }

    /**
     * Linear search by id; true means the control is converted on its own.
     */
    private boolean isNeedUpdate(List<String> undoids, String id) {
        for (String unid :
                undoids) {
            if (unid.equals(id)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A data source may be a JSON object or a plain key; for JSON its "key" entry is used, e.g.
     * {"key":"entry"} gives entry, so both forms compare equal.
     */
    private String getDS(String ds) {
        if (ConversionUtils.isJSONValid(ds)) {
            JSONObject jsonObject = JSON.parseObject(ds);
            return jsonObject.getString("key");
        }
        return ds;
    }

    /**
     * @Description 处理：一个单元格中只有一个控件，并且这个控件是金额、文本 或这个控件不是明细或合计不处理
     */
    private List<String> fixDataGridCell(List<BaseControl<?>> items, Map<String, BaseControl<?>> mapItems) {
        // The returned ids are those not to convert on their own. Cells whose parent is not a
        // DataRow, or that have no children, add nothing.
        List<String> ids = new ArrayList<>();
        for (BaseControl baseControl : items
        ) {
            if (baseControl instanceof DataCell) {
                DataCell dataCell = (DataCell) baseControl;
                BaseControl row = mapItems.get(dataCell.getParentId());
                if (row instanceof DataRow && dataCell.get().size() > 0) {
                    // Besides the folded Amount or Text, any other non-container single child in a
                    // qualifying row is dropped, while a container child stays for separate
                    // conversion. A single child in a row that does not qualify, such as a title
                    // row, is converted normally.
                    if (dataCell.get().size() == 1) {
                        DataRow dataRow = (DataRow) row;
                        BaseControl dataGrid = mapItems.get(dataRow.getParentId());
                        boolean updateFlag = true;
                        // Only a single child of a cell in a "detail" or "Statistic" row, or in a
                        // row below the grid's detail row, is folded
                        // into the cell. An Amount or Text (but not Barcode, Image or Label)
                        // qualifies when it is field-bound to the same data source as its grid.
                        if ("detail".equals(dataRow.getRowType()) || "Statistic".equals(dataRow.getRowType())
                                || (dataGrid instanceof DataGrid && dataRow.getIndex() > findDeatilRowIndex(((DataGrid) dataGrid).get()))) {
                            String dataCellds = null;
                            String childrends = null;
                            BaseControl innerControl = dataCell.get().get(0);
                            // A missing grid throws when its data source is read; the catch turns
                            // that into no folding, and the child then falls to the else branch.
                            try {
                                dataCellds = getDS(dataGrid.getDataSource());
                                childrends = getDS(innerControl.getDataSource());
                            } catch (NullPointerException ex) {
                                updateFlag = false;
                            }
                            if (updateFlag && (innerControl instanceof Amount) && "field".equals(innerControl.getBindType()) && StringUtils.equals(childrends, dataCellds)) {
                                Amount amount = (Amount) innerControl;
                                resetDataGridCell(dataCell, amount);
                                ids.add(amount.getId());
                            } else if (updateFlag && (innerControl instanceof Text) && isUpdate(innerControl) && "field".equals(innerControl.getBindType()) && StringUtils.equals(childrends, dataCellds)) {
                                Text text = (Text) innerControl;
                                resetDataGridCell(dataCell, text);
                                ids.add(text.getId());
                            } else {
                                if (!(innerControl instanceof BaseContainer)) {
                                    ids.add(innerControl.getId());
                                }
                            }
                        }
                    } else {
                        // A cell with several children has all of them dropped from separate
                        // conversion, whatever their type.
                        List<BaseControl<?>> baseControls = dataCell.get();
                        for (BaseControl bc : baseControls
                        ) {
                            ids.add(bc.getId());
                        }
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Only these three types are excluded; any other Text subtype qualifies.
     */
    private boolean isUpdate(Object control) {
        if (control instanceof Barcode) {
            return false;
        }
        if (control instanceof Image) {
            return false;
        }
        if (control instanceof Label) {
            return false;
        }
        return true;
    }

    /**
     * @Description 对明细表格中单元格控件的处理
     */
    private void resetDataGridCell(DataCell dataCell, BaseControl baseControl) {
        // Copies binding, font, alignment and wrap settings from the child onto the cell, so the
        // cell itself shows the field the child showed.
        dataCell.setDataSource(baseControl.getDataSource());
        dataCell.setBindField(baseControl.getBindField());
        dataCell.setBackColor(baseControl.getBackColor());
        dataCell.setBindType(baseControl.getBindType());
        dataCell.setBold(baseControl.isBold());
        dataCell.setFontName(baseControl.getFontName());
        dataCell.setName(baseControl.getName());
        dataCell.setFontSize(baseControl.getFontSize());
        dataCell.setBindText(baseControl.getBindText());
        dataCell.setShrink(baseControl.isShrink());
        dataCell.setUnderLine(baseControl.isUnderLine());
        dataCell.setWrapText(baseControl.isWrapText());
        dataCell.setItalic(baseControl.isItalic());
        dataCell.setHorAlignment(baseControl.getHorAlignment());
        dataCell.setVerAlignment(baseControl.getVerAlignment());
        if (baseControl instanceof Amount) {
            Amount amount = (Amount) baseControl;
            // An Amount keeps all its own settings by being serialised whole into the cell's
            // preScript.
            dataCell.setPreScript(JSONObject.toJSONString(amount));
        } else if (baseControl instanceof Text) {
            Text text = (Text) baseControl;
            dataCell.setDivideModel(text.isDivideModel());
            dataCell.setDivideCharNums(text.getDivideCharNums());
            dataCell.setShowDivideLine(text.isShowDivideLine());
        }
        // Format is copied for every control type, after the type-specific settings.
        dataCell.setFormat(baseControl.getFormat());
    }

    /**
     * @Description 对网格背景色的处理，旧有的表格级别背景色在新模板中已移除，取而代之的是单元格级别
     * 的背景色，所有当表格中如果存在背景色，将所有包含单元格设置上背景色
     */
    private void fixGridBackColor(BaseGrid baseGrid) {
        // Looks two levels down, at grid children that are containers and at their children; a
        // cell's own colour is kept and only cells without one take the grid's.
        List<BaseControl<?>> controls = baseGrid.get();
        for (BaseControl baseControl : controls) {
            if (baseControl instanceof BaseContainer) {
                BaseContainer baseContainer = (BaseContainer) baseControl;
                List<BaseControl<?>> baseControls = baseContainer.get();
                if (baseControls.size() > 0) {
                    for (BaseControl cellControl : baseControls
                    ) {
                        if (cellControl.getBackColor() == null) {
                            cellControl.setBackColor(baseGrid.getBackColor());
                        }
                    }
                }
            }
        }
    }

    /**
     * @Description 数据源字段中存在多级嵌套关系，这里需要裁剪一下
     */
    private void fixDsField(BaseControl baseControl) {
        // Keeps only the last segment of a dotted path, e.g. a.b.c becomes c; a field without a
        // dot is left as it is.
        if (baseControl.getBindField() != null) {
            String field = baseControl.getBindField();
            if (field.contains(".")) {
                String[] fields = field.split("\\.");
                baseControl.setBindField(fields[fields.length - 1]);
            }
        }
    }


    /**
     * @Description 模板级别后向兼容问题
     */
    private void fixControl(Control control) {
        // Statistic rows of a converted layout grid get the totals-row display name.
        if (control instanceof LayoutGridRow) {
            LayoutGridRow layoutGridRow = (LayoutGridRow) control;
            if ("Statistic".equals(layoutGridRow.getRowType())) {
                layoutGridRow.setName(new LocaleValue("合计行"));
            }
        }
    }


    /**
     * @Description 获取模板的数据标识信息
     */
    private void setDataBaseInfo(PrintMetadata source, Map ctx) {
        // Stores the number of the template's entity under "dataBaseInfo".
        ctx.put("dataBaseInfo", loadMainDs(source.getEntityId()));
    }

    private void setTranfromRow(BaseControl baseControl) {
        if (baseControl instanceof LayoutRow) {
            LayoutRow layoutRow = (LayoutRow) baseControl;
            LocaleString localeString = layoutRow.getHeight();
            Float h = ConversionUtils.getNumByLocaleString(localeString);
            if (h < 3) {
            }
            // Auto-height rows mark each direct child with WrapLine in its script field; other
            // rows are left untouched.
            if (layoutRow.isAutoAdjustHeight()) {
                setCellTextOverFlowByRow(layoutRow.get(), "WrapLine");
            }
        } else {
            // Any control that is not a LayoutRow is cast to DataRow, so the caller passes only
            // these two row types.
            DataRow dataRow = (DataRow) baseControl;
            if (dataRow.isAutoAdjustHeight()) {
                setCellTextOverFlowByRow(dataRow.get(), "WrapLine");
            }
        }
    }

    private void setCellTextOverFlowByRow(List<BaseControl<?>> list, String textOverFlow) {
        for (BaseControl baseControl : list) {
            baseControl.setScript(textOverFlow);
        }
    }

    /**
     * @Description 以表格id为键，记录表格的最后一行
     */
    private void setGridInfo(BaseGrid baseGrid, Map ctx) {
        List<BaseControl<?>> baseControls = baseGrid.get();
        ctx.put(baseGrid.getId(), findLastRow(baseControls));
    }

    private BaseControl findLastRow(List<BaseControl<?>> baseControls) {
        // Only direct DataRow and LayoutRow children count; the last one in the order
        // ConversionUtils.sortControls gives is returned, and an empty list makes get(-1) throw.
        List<BaseControl<?>> rowList = baseControls.stream().filter(s -> (s instanceof DataRow || s instanceof LayoutRow)).collect(Collectors.toList());
        ConversionUtils.sortControls(rowList);
        return rowList.get(rowList.size() - 1);
    }

    @Override
    public MetaUpdateResult transform(String newTplId, PrintMetadata source, kd.bos.print.api.metedata.PrintMetadata
            result) {
        //转换控件并初始化新模板对象
        Map ctx = this.transformControl(newTplId, source, result);
        this.initNewMeta(source, result, ctx);
        // The paper takes the key that copyProperties gave the new template, so initNewMeta must
        // run before this.
        Paper paper = (Paper) transformPaper(source, result).getTarget();
        paper.setKey(result.getKey());
        result.setPaper(paper);
        List<ConvertResult<Control>> transformControls = (List<ConvertResult<Control>>) ctx.get("pages");
        // All converted controls go onto one page, in the order of the old item list.
        List<List<Control>> pages = new ArrayList<>();
        List<Control> controlList = new ArrayList<>(transformControls.size());
        for (ConvertResult<Control> convertResult : transformControls
        ) {
            Control control = convertResult.getTarget();
            controlList.add(control);
        }
        pages.add(controlList);
        result.setPages(pages);
        return metaUpdateResultHandler(source, transformControls, ctx);
    }

    /**
     * @Description 模板转换结果处理
     */
    private MetaUpdateResult metaUpdateResultHandler(PrintMetadata source, List<ConvertResult<Control>> convertResults, Map ctx) {
        // Identifies the result by the old template's id and by its root panel's key and name.
        MetaUpdateResult metaUpdateResult = new MetaUpdateResult();
        metaUpdateResult.setTplId(source.getId());
        metaUpdateResult.setTplCode(source.getRootAp().getKey());
        metaUpdateResult.setTplName(source.getRootAp().getName());
        setCompatibilityAndDesc(metaUpdateResult, convertResults, ctx);
        return metaUpdateResult;
    }

    private void setCompatibilityAndDesc(MetaUpdateResult metaUpdateResult, List<ConvertResult<Control>>
            convertResults, Map ctx) {
        StringBuilder desc = new StringBuilder();
        MetaUpdatReport metaUpdatReport = (MetaUpdatReport) ctx.get("report");
        metaUpdateResult.setMetaUpdatReport(metaUpdatReport);
        // papaerError sums the weights of template-level notices; tplError adds a flat 5 once if
        // any custom-data-source or plugin notice exists, however many there are. controlError
        // counts converted controls that carry at least one error.
        double papaerError = 0.00, tplError = 0.00;
        int controlError = 0;
        //获取模板转换建议表
        HashMap<String, List<ConversionException>> fixTips = metaUpdatReport.getFixTips();
        List<ConversionException> conversionExceptions = (List<ConversionException>) ctx.get("error");
        for (ConversionException conversionException : conversionExceptions) {
            desc.append(conversionException.getMessage()).append(';');
            if (!"自定义数据源".equals(conversionException.getName()) && !"存在插件".equals(conversionException.getName())) {
                papaerError += conversionException.getWeight();
            } else {
                tplError = 5;
            }
        }
        papaerError += tplError;

        for (ConvertResult<Control> convertResult : convertResults
        ) {
            Control control = convertResult.getTarget();
            List<ConversionException> errors = convertResult.getErrors();
            if (errors.size() > 0) {
                desc.append(control).append(':');
                StringBuilder controlName = new StringBuilder();
                controlName.append(control.getName().getLocaleValue()).append('-').append(control.getKey()).append(':');
                controlError++;
                for (ConversionException conversionException : errors) {
                    // Each control error is filed in the fixTips list for its type and its name is
                    // added to the description.
                    List<ConversionException> list = fixTips.get(conversionException.getConversionExceptionType());
                    controlName.append(conversionException.getMessage()).append(';');
                    list.add(conversionException);
                    desc.append(conversionException.getName()).append(";");
                }
            }
        }
        // Template-level notices are filed after the per-control ones.
        for (ConversionException conversionException : conversionExceptions) {
            fixTips.get(conversionException.getConversionExceptionType()).add(conversionException);
        }
        // Score is (100 minus summed weights minus failed controls) / 100 at two decimals.
        // Example: a plugin notice (tplError 5), a nested-grid notice (weight 0) and 3 failing
        // controls give 100 - 5 - 3 = 92, so 0.92.
        BigDecimal oneH = new BigDecimal(100);
        BigDecimal total = BigDecimal.valueOf(100 - papaerError - controlError);
        BigDecimal compatibility = total.divide(oneH, 2, RoundingMode.HALF_UP);
        // Rate example: 10 results with 2 failing give "8/10=0.80". A template without controls
        // has no rate: its compatibility stays null, and MetaUpdateTask reports it as empty.
        if (convertResults.isEmpty()) {
            // The early return also leaves the score, rate, control counts and both descriptions
            // unset in the report.
            return;
        }
        BigDecimal rate = new BigDecimal(convertResults.size() - controlError).divide(new BigDecimal(convertResults
                .size()), 2, RoundingMode.HALF_UP);
        StringBuilder totals = new StringBuilder("目前控件转换率为： ");
        // The control count is the number of converted results plus one, and it replaces any count
        // set in initNewMeta.
        metaUpdatReport.setControlsNum(convertResults.size() + 1);
        metaUpdatReport.setErrorControlsNum(controlError);
        totals.append(convertResults.size() - controlError).append('/').append(convertResults.size()).append('=').append
                (rate);
        metaUpdatReport.setScore(compatibility.toString());
        metaUpdatReport.setConversionRate(totals.toString());
        metaUpdateResult.setCompatibility(compatibility);
        metaUpdateResult.setDifferenceAnalysis(desc.toString());
        metaUpdatReport.setGeneralRemark(desc.toString());
    }

    /**
     * @Description 获取模板应用的数据标识
     */

    private String loadMainDs(String entityId) {
        return MetadataDao.getNumberById(entityId);
    }

    /**
     * @Description 表格内嵌套表格的处理， 根据旧模板画布上表格的位置进行计算，将其所有表格内嵌套的表格放在画布层成为独立控件。
     */
    private void fixInnerGrid(PrintMetadata source, BaseGrid layoutGrid) {
        // Turns the grid's position, relative to its parent cell, into a canvas position and
        // reparents the grid to the root panel. Example: ancestors giving (15, 40) and a grid at
        // 5, 2 yield 20.0mm and 42.0mm.
        String pid = layoutGrid.getParentId();
        source.getItem(pid);
        Coordinate coordinate = findXY(source, layoutGrid.getParentId(), 0);
        Float x = ConversionUtils.getNumByLocaleString(layoutGrid.getX());
        Float y = ConversionUtils.getNumByLocaleString(layoutGrid.getY());
        layoutGrid.setX(new LocaleString(coordinate.getX() + x + "mm"));
        layoutGrid.setY(new LocaleString(coordinate.getY() + y + "mm"));
        // The only call site never passes a SubDataGrid, so this check holds for every call from
        // it.
        if (!(layoutGrid instanceof SubDataGrid)) {
            layoutGrid.setParentId(source.getRootAp().getId());
        }
    }

    /**
     * depth counts recursion levels. After 200 levels the walk stops at (-1, -1) and the callers
     * still add their offsets to it.
     */
    private Coordinate findXY(PrintMetadata source, String pid, int depth) {
        // Walks up the parent chain to the control placed directly on the root panel, whose x and
        // y are already canvas positions; on the way back each LayoutCell adds the offset of its
        // row and column inside its grid.
        depth = depth + 1;
        BaseControl baseControl = source.getItem(pid);
        String apId = source.getRootAp().getId();
        String x = baseControl.getX().getLocaleValue();
        String y = baseControl.getY().getLocaleValue();
        Coordinate realCoordinate;
        if (depth > 200) {
            realCoordinate = new Coordinate();
            realCoordinate.setX(-1f);
            realCoordinate.setY(-1f);
            return realCoordinate;
        }
        if (apId.equals(baseControl.getParentId())) {
            realCoordinate = new Coordinate();
            realCoordinate.setX(ConversionUtils.getNumByString(x));
            realCoordinate.setY(ConversionUtils.getNumByString(y));
            return realCoordinate;
        } else {
            realCoordinate = findXY(source, baseControl.getParentId(), depth);
            if (baseControl instanceof LayoutCell) {
                //计算元素位置，因为元素位置并不是它父控件的相对位置
                Coordinate relativeCoordinate = findrelativeXY(source, source.getItem(baseControl.getParentId()), baseControl.getIndex());
                realCoordinate.setX(realCoordinate.getX() + relativeCoordinate.getX());
                realCoordinate.setY(realCoordinate.getY() + relativeCoordinate.getY());
            }
            return realCoordinate;
        }
    }

    /**
     * baseControl is the cell's row and index the cell's position; the grid is the row's parent.
     * Only indexes strictly below count, so the first row and column add nothing. Example: columns
     * 20 and 30 wide at indexes 0 and 1, a cell at index 2 and one 10-high row before its row give
     * (50, 10).
     */
    private Coordinate findrelativeXY(PrintMetadata source, BaseControl baseControl, int index) {
        BaseGrid grid = (BaseGrid) source.getItem(baseControl.getParentId());
        List<BaseControl<?>> controls = grid.get();
        Coordinate coordinate = new Coordinate();
        Float relativeX = 0f, relativeY = 0f;
        for (BaseControl control : controls
        ) {
            if (control instanceof LayoutColumn) {
                LayoutColumn col = (LayoutColumn) control;
                if (control.getIndex() < index) {
                    relativeX += ConversionUtils.getNumByLocaleString(col.getWidth());
                }

            }
            if (control instanceof LayoutRow) {
                LayoutRow row = (LayoutRow) control;
                if (control.getIndex() < baseControl.getIndex()) {
                    relativeY += ConversionUtils.getNumByLocaleString(row.getHeight());
                }
            }
            if (control instanceof DataRow) {
                DataRow row = (DataRow) control;
                if (control.getIndex() < baseControl.getIndex()) {
                    relativeY += ConversionUtils.getNumByLocaleString(row.getHeight());
                }
            }
        }
        coordinate.setX(relativeX);
        coordinate.setY(relativeY);
        return coordinate;
    }


}
