/*
 * Registers a bill entity test_prtbatch with one entry, stores 205 bills (ids 7001 to 7205) in
 * HostDb with three entry rows on bill 7001, and walks them with a RuntimeModel's MainDataVisitor.
 * walk hooks a PrintDataProvider subclass that appends the size of each load to batches, so tests
 * see how the bills are split into loads. The tests cover the default, fast mode and a plug-in
 * that sets limits. resetContext clears fast mode and the plug-in proxy after each test because
 * tests set both on the shared ExecuteContext.
 */
package kd.bos.print.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.HostDb;
import host.HostRunner;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.data.datasource.DsType;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.exception.PrintException;
import kd.bos.print.core.execute.RuntimeModel;
import kd.bos.print.core.plugin.IPrintPlugin;
import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.print.core.plugin.event.DataVisitorEvent;
import kd.bos.print.service.dataprovider.PrintDataProvider;
import kd.bos.print.service.helper.ExportService;

/**
 * The main data visitor walking 205 bills (ids 7001..7205; bill 7001 has 3 entry rows) as the page
 * compute does, loading them from the data stand-in through the print data provider.
 */
public class MainDataVisitorTest {

    private static final String FORM = "test_prtbatch";

    /** Rows returned by each load, in load order. */
    private final List<Integer> batches = new ArrayList<>();

    /**
     * Runs once for the class; every test reads the same 205 bills.
     */
    @BeforeClass
    public static void loadBills() throws Exception {
        HostRunner.loadSettings("host.properties");
        HostDb.init();
        EntityMetadataCache.register(JSON.parseArray("[{'id':'" + FORM + "','type':'bill','table':'t_test_prtbatch',"
                + "'fields':[{'key':'billno','type':'text'}],'entries':[{'key':'entryentity',"
                + "'table':'t_test_prtbatchentry','pk':'fentryid','fields':[{'key':'item','type':'text'}]}]}]"));
        JSONArray bills = new JSONArray();
        for (int id = 7001; id <= 7205; id++) {
            bills.add(JSON.parseObject("{'fid':" + id + ",'fbillno':'B" + id + "'}"));
        }
        JSONObject tables = new JSONObject();
        tables.put("t_test_prtbatch", bills);
        tables.put("t_test_prtbatchentry", JSON.parseArray("[{'fentryid':1,'fid':7001,'fseq':1,'fitem':'a'},"
                + "{'fentryid':2,'fid':7001,'fseq':2,'fitem':'b'},{'fentryid':3,'fid':7001,'fseq':3,'fitem':'c'}]"));
        HostDb.load(tables);
        new ExportService("zh_CN");
    }

    @After
    public void resetContext() {
        ExecuteContext.get().setRunFast(false);
        ExecuteContext.get().setPluginProxy(null);
    }

    @Test
    public void billsComeInBatchesOf100InTheGivenOrder() {
        // Ids run from 7205 down to 7001, so the result proves the visitor keeps the caller's
        // order rather than sorting.
        List<Object> pks = pks(7205, 7001);
        // ids as a caller's JSON gives them: text
        assertEquals(pks, walk(pks.stream().map(String::valueOf).collect(java.util.stream.Collectors.toList())));
        // 205 bills load as 100 + 100 + 5.
        assertEquals(Arrays.asList(100, 100, 5), batches);
    }

    @Test
    public void fastModeTakes500BillsPerBatchAlsoWhenTheTemplateHasPlugins() {
        ExecuteContext.get().setRunFast(true);
        // An empty plug-in proxy still counts as a template with plug-ins; in fast mode all 205
        // bills come in one load.
        ExecuteContext.get().setPluginProxy(new PrintPluginProxy(Collections.emptyList()));
        List<Object> pks = pks(7001, 7205);
        assertEquals(pks, walk(pks));
        assertEquals(Collections.singletonList(205), batches);
    }

    @Test
    public void aPluginSetsTheBatchSize() {
        // With Limits in the default mode the loads are 60 + 60 + 60 + 25 = 205.
        ExecuteContext.get().setPluginProxy(limits());
        walk(pks(7001, 7205));
        assertEquals(Arrays.asList(60, 60, 60, 25), batches);
    }

    @Test
    public void fastModeRefusesABillWithMoreEntryRowsThanThePluginAllows() {
        // Bill 7001 has 3 entry rows but Limits allows 2, so fast mode must fail with code -1.
        ExecuteContext.get().setRunFast(true);
        ExecuteContext.get().setPluginProxy(limits());
        try {
            walk(pks(7001, 7010));
            fail("PrintException -1 expected");
        } catch (PrintException e) {
            assertEquals("-1", e.getCode());
        }
    }

    /** A template plugin allowing batches of 60 bills and 2 entry rows per bill. */
    public static class Limits implements IPrintPlugin {
        /**
         * Called before the visitor is set up; the sizes it sets bound each load and the entry
         * rows per bill.
         */
        @Override
        public void beforeInitDataVisitor(DataVisitorEvent evt) {
            evt.setMaxQuerySize(60);
            evt.setMaxEntrySize(2);
        }
    }

    private static PrintPluginProxy limits() {
        // The proxy takes one map per plug-in, naming the class under "className".
        return new PrintPluginProxy(Collections.singletonList(Collections.singletonMap("className", Limits.class.getName())));
    }

    private static List<Object> pks(int from, int to) {
        List<Object> pks = new ArrayList<>();
        // Counts up when from <= to and down otherwise, both ends included; from == to gives one
        // id.
        for (int id = from; from <= to ? id <= to : id >= to; id += from <= to ? 1 : -1) {
            pks.add((long) id);
        }
        return pks;
    }

    /** Walks the bills as the page compute does; the ids in the order they come. */
    private List<Object> walk(List<Object> pks) {
        // The main source exposes id and has the entry source as a child, as a template reading
        // both would declare them.
        MainDataSource main = new MainDataSource(FORM, DsType.MAIN, FORM);
        main.addField("id");
        PrtDataSource entry = new PrtDataSource(FORM + ".entryentity", DsType.ENTRY);
        entry.addField("item");
        main.addChildDs(entry);
        RuntimeModel model = new RuntimeModel(null);
        model.setFormId(FORM);
        model.setPkIds(pks);
        // Delegates to the real provider and only records how many rows each load returned.
        model.hookDataProvider(new PrintDataProvider() {
            @Override
            public List<DataRowSet> getData(PrtDataSource dataSource) {
                List<DataRowSet> rows = super.getData(dataSource);
                batches.add(rows.size());
                return rows;
            }
        }, Collections.singletonMap(FORM, main));
        MainDataVisitor visitor = (MainDataVisitor) model.getDataVisitor(FORM);
        List<Object> ids = new ArrayList<>();
        // Takes each bill's id before advancing, so the list holds the ids in the order the
        // visitor serves them.
        while (visitor.hasNext()) {
            ids.add(visitor.getDataRow().getField("id").getValue());
            visitor.next();
        }
        return ids;
    }
}
