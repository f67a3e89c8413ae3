/*
 * Builds a bill list's grid from entity metadata. getItems makes the grid view once, with one
 * column per key: either the comma-separated column keys or, when none are set, the entity's
 * fields minus the primary key, entries and names ending in "_id", where base-data fields show
 * their ".name" property. List plug-ins may change those columns before they are added.
 * getListModel likewise builds the model once, letting the registered listeners and then the list
 * plug-ins supply a provider, and gives that provider the user options, the visible columns'
 * fields and the entry key. setBillFormId clears the cached model and columns, and setColumns
 * clears only the columns. Selected rows are picked by matching each row's primary key, and
 * bindData sends the first 50 rows to the client as text.
 */
package kd.bos.list;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DynamicTextListField;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListViewPluginProxy;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: the grid of a bill list. It lists the bills of its bill form: its columns (in a
 * grid view) show the header fields (or the list fields set in "columns", comma separated),
 * its rows come from the list model's provider, which listeners and list plug-ins may replace
 * when it is created. The user selects rows by the bills' primary keys.
 */
public class BillList extends AbstractGrid {

    /** Rows the client shows in one page. */
    private static final int PAGE_ROWS = 50;

    private String billFormId;

    private String entryEntity;

    private String columns;

    private final String listGridViewKey = "gridview";

    private ListModel listModel;

    private BeforeCreateListColumnsArgs beforeCreateListColumnsArgs;

    private ListUserOption listUserOption;

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    /** Lists another bill form (its columns and model are built anew). */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
        this.listModel = null;
        this.items = new ArrayList<>();
        this.beforeCreateListColumnsArgs = null;
    }

    /** The list fields shown, comma separated (null: the header fields). */
    public void setColumns(String columns) {
        this.columns = columns;
        this.items = new ArrayList<>();
    }

    /** The entry whose rows the list shows with the bills, or null. */
    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(billFormId);
    }

    public String getListGridViewKey() {
        return listGridViewKey;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    public ListUserOption getListUserOption() {
        if (listUserOption == null) {
            Object p = view == null ? null : view.getFormShowParameter();
            listUserOption = p instanceof ListShowParameter && ((ListShowParameter) p).getListUserOption() != null
                    ? ((ListShowParameter) p).getListUserOption() : new ListUserOption();
        }
        return listUserOption;
    }

    // ---------------------------------------------------------------- columns

    /** The grid view with the list's columns (created on first use, after the plug-ins' say). */
    @Override
    public List<Control> getItems() {
        if (items.isEmpty() && billFormId != null) {
            ListGridView grid = new ListGridView();
            grid.setKey(listGridViewKey);
            grid.setView(view);
            List<IListColumn> cols = new ArrayList<>();
            int seq = 0;
            for (String fieldKey : columnKeys()) {
                cols.add(column(grid, fieldKey, seq++));
            }
            beforeCreateListColumnsArgs = new BeforeCreateListColumnsArgs(this, cols);
            FormViewPluginProxy proxy = view == null ? null : view.getService(FormViewPluginProxy.class);
            if (proxy instanceof AbstractListViewPluginProxy) {
                ((AbstractListViewPluginProxy) proxy).fireBeforeCreateListColumns(beforeCreateListColumnsArgs);
            }
            for (IListColumn c : beforeCreateListColumnsArgs.getListColumns()) {
                grid.getItems().add((Control) c);
            }
            items.add(grid);
        }
        return items;
    }

    public BeforeCreateListColumnsArgs getBeforeCreateListColumnsArgs() {
        getItems();
        return beforeCreateListColumnsArgs;
    }

    private List<String> columnKeys() {
        List<String> keys = new ArrayList<>();
        if (columns != null && !columns.trim().isEmpty()) {
            for (String k : columns.split(",")) {
                keys.add(k.trim());
            }
            return keys;
        }
        MainEntityType type = getEntityType();
        ISimpleProperty pk = type.getPrimaryKey();
        for (IDataEntityProperty p : type.getProperties()) {
            if ((pk != null && p.getName().equals(pk.getName())) || p instanceof EntryProp
                    || p.getName().endsWith("_id")) {
                continue;
            }
            keys.add(p instanceof BasedataProp || p instanceof MulBasedataProp ? p.getName() + ".name" : p.getName());
        }
        return keys;
    }

    private ListColumn column(Container grid, String fieldKey, int seq) {
        IDataEntityProperty prop = srcProp(fieldKey);
        ListColumn c = prop instanceof DecimalProp ? new DecimalListColumn() : new ListColumn();
        c.setKey(fieldKey);
        c.setView(view);
        c.setListFieldKey(fieldKey);
        c.setSrcFieldProp(prop);
        c.setCaption(new LocaleString(caption(prop, fieldKey)));
        c.setSeq(seq);
        c.setParent(grid);
        return c;
    }

    /** The entity field a list field comes from ("org.name": the field org). */
    private IDataEntityProperty srcProp(String fieldKey) {
        String name = fieldKey.contains(".") ? fieldKey.substring(0, fieldKey.indexOf('.')) : fieldKey;
        return getEntityType().getAllFields().get(name);
    }

    private static String caption(IDataEntityProperty prop, String fieldKey) {
        if (prop instanceof FieldProp || prop instanceof BasedataProp) {
            LocaleString name = prop.getDisplayName();
            if (name != null && !name.toString().isEmpty()) {
                return name.toString();
            }
        }
        return fieldKey;
    }

    /** The columns shown (visible in the list), groups and merged columns opened up. */
    public List<IListColumn> getShowListColumns() {
        List<IListColumn> shown = new ArrayList<>();
        boolean lookUp = view != null && view.getFormShowParameter() instanceof ListShowParameter
                && ((ListShowParameter) view.getFormShowParameter()).isLookUp();
        collect(getItems(), shown, lookUp);
        return shown;
    }

    private static void collect(List<Control> controls, List<IListColumn> shown, boolean lookUp) {
        for (Control c : controls) {
            if (c instanceof IListColumn) {
                if (ViewCommonUtil.getListColumnVisible(true, lookUp, ((IListColumn) c).getVisible())) {
                    shown.add((IListColumn) c);
                }
            } else if (c instanceof Container) {
                collect(((Container) c).getItems(), shown, lookUp);
            }
        }
    }

    /** The list fields of the columns shown. */
    public List<ListField> getListFields() {
        List<ListField> fields = new ArrayList<>();
        for (IListColumn c : getShowListColumns()) {
            if (c instanceof ListOperationColumn || c instanceof MergeListColumn) {
                continue;
            }
            if (c instanceof DynamicTextListColumn) {
                DynamicTextListColumn d = (DynamicTextListColumn) c;
                fields.add(new DynamicTextListField(d.getKey(), d.getFormatExpression()));
            } else if (c.getListFieldKey() != null) {
                fields.add(new ListField(c.getListFieldKey(), c instanceof ListColumn
                        ? ((ListColumn) c).getSrcFieldProp() : srcProp(c.getListFieldKey())));
            }
        }
        return fields;
    }

    /** The keys of the list fields of the columns shown. */
    public List<String> getCachedListFields() {
        List<String> keys = new ArrayList<>();
        for (ListField f : getListFields()) {
            keys.add(f.getKey());
        }
        return keys;
    }

    // ---------------------------------------------------------------- model and rows

    /** The list's model; its provider is created (listeners and plug-ins may put theirs) on first use. */
    public IListModel getListModel() {
        if (listModel == null) {
            listModel = new ListModel(billFormId);
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
            for (CreateListDataProviderListener l : new ArrayList<>(createListDataProviderListeners)) {
                l.createListDataProvider(args);
            }
            FormViewPluginProxy proxy = view == null ? null : view.getService(FormViewPluginProxy.class);
            if (proxy instanceof AbstractListViewPluginProxy) {
                ((AbstractListViewPluginProxy) proxy).fireBeforeCreateListDataProvider(args);
            }
            if (args.getListDataProvider() != null) {
                listModel.setProvider(args.getListDataProvider());
            }
            ListDataProvider provider = listModel.getListDataProvider();
            provider.setListUserOption(getListUserOption());
            provider.setListFields(getListFields());
            provider.setEntryEntity(entryEntity);
        }
        return listModel;
    }

    /** The list's filter: the list shows every bill, ordered by primary key. */
    public FilterParameter generalFilterParameter() {
        return new FilterParameter(new ArrayList<QFilter>(), null);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Host: the user selects a row. */
    public void selectRow(ListSelectedRow row) {
        selectedRows.add(row);
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    /** A primary key of the bill entity's key type. */
    public Object toPrimaryKey(String text) {
        ISimpleProperty pk = getEntityType().getPrimaryKey();
        return pk != null && pk.getDbType() == Types.BIGINT ? (Object) Long.valueOf(text) : text;
    }

    /** The number of bills listed. */
    public int queryBillDataCount() {
        return getListModel().getBillDataCount();
    }

    /** Rows start .. start + size of the list. */
    public QueryResult queryBatchData(int start, int size) {
        ListDataProvider provider = ((ListModel) getListModel()).getListDataProvider();
        return new QueryResult(provider.getData(start, size));
    }

    /** The selected bills' rows, with the given list fields. */
    public QueryResult getSelectedRowDatas(List<ListField> listFields, ListSelectedRowCollection rows) {
        ListDataProvider provider = ((ListModel) getListModel()).getListDataProvider();
        if (listFields != null) {
            provider.setListFields(listFields);
        }
        ISimpleProperty pk = getEntityType().getPrimaryKey();
        List<Object> pks = Arrays.asList(rows.getPrimaryKeyValues());
        DynamicObjectCollection all = provider.getData(0, -1);
        DynamicObjectCollection selected = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (DynamicObject row : all) {
            if (pks.contains(row.get(pk.getName()))) {
                selected.add(row);
            }
        }
        return new QueryResult(selected);
    }

    /** Shows the list's first page again (its rows are sent to the client). */
    public void refresh() {
        bindData(null);
    }

    @Override
    public void bindData(kd.bos.form.BindingContext bctx) {
        if (billFormId == null || clientViewProxy == null) {
            return;
        }
        ListDataProvider provider = ((ListModel) getListModel()).getListDataProvider();
        DynamicObjectCollection rows = provider.getData(0, PAGE_ROWS);
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                Object v = row.get(p.getName());
                values.put(p.getName(), v == null ? null : v.toString());
            }
            data.add(values);
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("count", provider.getRealCount());
        page.put("rows", data);
        clientViewProxy.setEntryProperty(key, "data", page);
    }
}
