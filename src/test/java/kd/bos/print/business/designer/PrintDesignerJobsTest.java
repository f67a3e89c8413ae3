/*
 * Tests the print designer's server-side jobs on the designer example. These cover the control
 * model JSON that PrintControlUtils caches until removeCache, the data-source trees from
 * PrtDataSourceUtil, the function catalogue, and two forms opened through DesignerExample.form:
 * the copy-template dialog and the font bill. restore runs both before and after each test. It
 * clears the rich-text switch, drops copied templates and font rows named after the machine's
 * font, removes font attachments left without a font row, reloads the input and empties the model
 * cache. Font tests use a TrueType file found on the machine and are skipped through Assume when
 * there is none.
 */
package kd.bos.print.business.designer;

import static kd.bos.form.plugin.print.PrintSelectExample.sql;
import static kd.bos.print.business.DesignerExample.actions;
import static kd.bos.print.business.DesignerExample.form;
import static kd.bos.print.business.DesignerExample.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import com.dornemex.bos.ctrl.swing.KDFont;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.print.business.DesignerExample;
import kd.bos.print.business.control.PrintControlUtils;
import kd.bos.print.business.designer.datasource.DataSourceInfo;
import kd.bos.print.business.designer.datasource.PrtDataSourceUtil;
import kd.bos.print.business.designer.function.FunctionBuilder;
import kd.bos.print.business.designer.function.InitFunctionUtil;

/**
 * The print designer's back-end jobs on the example input (see DesignerExample): control model,
 * data-source tree, function catalogue, the copy-template dialog and the font bill.
 */
public class PrintDesignerJobsTest {

    /**
     * Given as FORMID,PLUGINCLASS, which DesignerExample.form splits at the first comma into form
     * id and plugin.
     */
    private static final String COPY = "bos_printtpl_copy,kd.bos.print.business.designer.plugin.CopyPrintTplPlugin";
    private static final String FONT = "bos_prt_font,kd.bos.print.business.designer.plugin.PrtFontPlugin";
    /** A TrueType font of the machine: DejaVu Sans when there, else the first .ttf of /usr/share/fonts, else none. */
    private static final Path TTF = ttf();
    /**
     * The simplified-Chinese name read from the font file, which the font bill stores as the
     * font's name; "-" when there is no file, so restore's deletes then match no row.
     */
    private static final String TTF_NAME = TTF == null ? "-" : fontName(Locale.SIMPLIFIED_CHINESE);

    @Before
    @After
    public void restore() throws Exception {
        // The model build reads this system property, so it is cleared to keep one test's switch
        // out of the next.
        System.clearProperty("richtext_print");
        DesignerExample.dropTemplates("demo_dsbill_tpl_copy", "copy_from_picker");
        // Resource rows are deleted first, found through the font rows' frcid; deleting the font
        // rows first would leave nothing to find them by.
        sql("delete from t_svc_printresource where fid in (select frcid from t_svc_prtfont where fname = ?)", TTF_NAME);
        sql("delete from t_svc_prtfont where fname = ?", TTF_NAME);
        // Removes font-bill attachments whose font row is gone, such as those left after the
        // deletes above.
        sql("delete from t_bas_attachment where fbilltype = 'bos_prt_font' and finterid not in (select fid from t_svc_prtfont)");
        DesignerExample.load();
        // Emptied after the reload so the next model call is built from the reloaded font rows.
        PrintControlUtils.removeCache();
    }

    // ---------------------------------------------------------------- 1 control model

    @Test
    public void controlModelListsThePaletteAndTheSubmittedFontsAndIsRebuiltAfterRemoveCache() throws Exception {
        // The model's top-level keys, in the order the JSON gives them.
        JSONObject model = model();
        assertEquals("[PaperType, FontSize, TabLayout, Controls, FontMapping]", model.keySet().toString());
        // Control ids of the four groups (common, grid, page, hidden) as palette joins them; with
        // the switch off, RichText sits in the hidden group.
        assertEquals("[[Text,Image,Barcode],[LayoutGrid,DataGrid],[PageHeader,PageFooter],"
                + "[RichText,Paper,LayoutGridColumn,LayoutGridRow,LayoutGridCell]]", palette(model));
        // the draft font (billstatus A) is left out; the shared one is not custom and not mapped
        assertJson("[{IsCustom: false, Name: '宋体', Value: '宋体'}, {IsCustom: true, Name: '思源黑体', Value: '思源黑体'}]",
                JSONPath.eval(model, "$.Controls.CommonControl[Id='Text'].Properties.Nodes[Id='fontName'].Items"));
        // Only the custom, non-draft font appears in the mapping, keyed by its code.
        assertJson("[{Code: 'SourceHanSans', Name: '思源黑体'}]", model.get("FontMapping"));

        // Moving draft font 9003 to status B changes the table but not the cached string; it
        // appears only once removeCache forces a rebuild.
        sql("update t_svc_prtfont set fbillstatus = 'B' where fid = 9003");
        assertFalse(PrintControlUtils.getControlModel().contains("草稿字体"));
        PrintControlUtils.removeCache();
        assertJson("[{Code: 'SourceHanSans', Name: '思源黑体'}, {Code: 'Draft', Name: '草稿字体'}]", model().get("FontMapping"));
    }

    @Test
    public void inheritedPropertiesFollowRemoveUseAndModifyAndTheRichTextSwitchMovesRichText() {
        JSONObject model = model();
        // Image's properties take the common ones minus those it removes, plus its own bindType
        // items.
        String image = "$.Controls.CommonControl[Id='Image'].Properties";
        // Image: Binding without bindText and formulaData, bindType with its own items
        assertEquals("[bindType,dataSource,bindField,displayMode]", at(model, image + "[Id='Data'].Nodes.Id"));
        assertEquals("[upload,url,field]", at(model, image + ".Nodes[Id='bindType'].Items.Value"));
        // the common property itself stays as it is for the other controls
        String text = "$.Controls.CommonControl[Id='Text'].Properties.Nodes";
        assertEquals("[text,field,formula]", at(model, text + "[Id='bindType'].Items.Value"));
        // LayoutGridColumn's Base group keeps only width.
        assertEquals("[width]", at(model, "$.Controls.HiddenControl[Id='LayoutGridColumn'].Properties[Id='Base'].Nodes.Id"));

        // the cached model follows a changed switch
        System.setProperty("richtext_print", "true");
        // No removeCache is needed: with the switch on, RichText moves to the end of the common
        // group and drops out of the hidden group.
        assertEquals("[[Text,Image,Barcode,RichText],[LayoutGrid,DataGrid],[PageHeader,PageFooter],"
                + "[Paper,LayoutGridColumn,LayoutGridRow,LayoutGridCell]]", palette(model()));
    }

    /**
     * Parses the cached model string on each call, so a test can reshape its copy without touching
     * the cache.
     */
    private static JSONObject model() {
        return JSON.parseObject(PrintControlUtils.getControlModel());
    }

    /**
     * Builds a nested list text from the four groups' ids; at strips the quotes, giving forms like
     * [[Text,Image,Barcode],...].
     */
    private static String palette(JSONObject model) {
        return "[" + at(model, "$.Controls.CommonControl.Id") + "," + at(model, "$.Controls.GridControl.Id") + ","
                + at(model, "$.Controls.PageControl.Id") + "," + at(model, "$.Controls.HiddenControl.Id") + "]";
    }

    private static void assertJson(String expected, Object actual) {
        // fastjson accepts the single-quoted, unquoted-key text, and JSONArray equality compares
        // elements in order.
        assertEquals(JSON.parseArray(expected), actual);
    }

    // ---------------------------------------------------------------- 2 data-source tree

    @Test
    public void billTreeHasItsEntriesFirstThenTheHeaderFieldsAndTheApproveLine() {
        // Built from the form id f_demo_dsbill with the flag on, the tree has two roots: the bill
        // as Main and its workflow approve line.
        DataSourceInfo info = PrtDataSourceUtil.buildDataSource("f_demo_dsbill", true);

        assertEquals("demo_dsbill", info.getFormId());
        assertEquals("[demo_dsbill,demo_dsbill.workflow.approveline][Main,Approveline]",
                at(info, "$.dataSource.Key") + at(info, "$.dataSource.DsType"));
        String items = "$.dataSource[0].Items";
        // Item keys list the entries first, then the header fields in their order.
        assertTrue(at(info, items + ".Key").startsWith("[entryentity,subentryentity,billno,billdate,customer,"));
        // The pattern matches "id" only as a whole element between [ , or ], so no plain id field
        // is offered.
        assertFalse(at(info, items + ".Key").matches(".*[\\[,]id[,\\]].*"));
        // Both entries are grid sources; only the subentry is marked as a sub-grid, and it is
        // listed under its parent by path.
        assertEquals("[Entry,Subentry][true,true][true][demo_dsbill.subentryentity]", at(info, items + ".DsType")
                + at(info, items + ".IsDataGridDs") + at(info, items + ".IsSubDataGridDs") + at(info, items + ".SubEntryList"));
        // The entry's fields carry no currency code, hence the empty list.
        assertEquals("[seq,material,qty,price,amount][]", at(info, items + "[Key='entryentity'].Items.Key")
                + at(info, items + "[Key='entryentity'].Items.InitAttr.CurrencyCode"));
        assertEquals("[客户.编码,客户.名称]", at(info, items + "[Key='customer'].Items.ViewName"));
        // totalamount takes its currency from the bill and a number format; photo is offered as an
        // Image node.
        assertEquals("[FROM_CURRENCY][Number][Image]", at(info, items + "[Key='totalamount'].InitAttr.CurrencyCode")
                + at(info, items + "[Key='totalamount'].InitAttr.TextFormat") + at(info, items + "[Key='photo'].Type"));
    }

    @Test
    public void queryKeepsItsMatchingSelectFieldsReportItsSimpleFieldsAndNeitherGetsAnApproveLine() {
        DataSourceInfo query = PrtDataSourceUtil.buildDataSource("demo_dsquery", true);
        // The query source keeps its select fields, including the dotted customer.name under its
        // caption.
        assertEquals("[Main][billno,billdate,customer.name,totalamount][客户名称]",
                at(query, "$.dataSource.DsType") + at(query, "$.dataSource[0].Items.Key")
                        + at(query, "$.dataSource[0].Items[Key='customer.name'].Name"));

        DataSourceInfo report = PrtDataSourceUtil.buildDataSource("f_demo_dsreport", true);
        assertEquals("[Report][true]", at(report, "$.dataSource.DsType") + at(report, "$.dataSource.IsDataGridDs"));
        // fields only, no containers
        assertEquals(at(report, "$.dataSource[0].Items.Key"), at(report, "$.dataSource[0].Items[IsField=true].Key"));
        assertTrue(at(report, "$.dataSource[0].Items.Key").contains("period"));

        // a bill by its number, without the workflow
        assertEquals("[Main]", at(PrtDataSourceUtil.buildDataSource("demo_dsbill"), "$.dataSource.DsType"));
    }

    // ---------------------------------------------------------------- 3 functions

    @Test
    public void functionCatalogueHasTheTimeAndSetGroups() {
        List<FunctionBuilder> groups = InitFunctionUtil.getFun();

        // The catalogue has two groups, time then set, each with its function names; the first set
        // function is captioned 合计.
        assertEquals("[time,set][时间函数,集合函数][YEAR,MONTH,DAY][sum,min,max,count,avg,if]合计", at(groups, "$.key")
                + at(groups, "$.name") + at(groups, "$[0].items.name") + at(groups, "$[1].items.name") + at(groups, "$[1].items[0].caption"));
        assertTrue(at(groups, "$[1].items[0].help").contains("sum(1,2) 返回 3"));
    }

    // ---------------------------------------------------------------- 4 copy a template

    @Test
    public void copyGivesANewEnabledTemplateUnderTheCheckedNumber() throws Exception {
        // No number is set, so the dialog's proposed number demo_dsbill_tpl_copy is used.
        JSONObject r = form(COPY, "--param", "oriTplId=tpl_new1", "--set", "name=销售订单副本", "--click", "btnok");

        JSONObject data = actions(r, "returnDataToParent").get(0).getJSONObject("data");
        assertEquals("demo_dsbill_tpl_copy|true", data.getString("number") + "|" + r.getBooleanValue("closed"));
        String tplId = data.getString("tplId");
        // The copied row is stored under the new fid with the source's form id, enable 1 and the
        // typed name as localized JSON.
        assertEquals(Arrays.asList("demo_dsbill_tpl_copy|demo_dsbill|B|2|1|{\"zh_CN\":\"销售订单副本\"}"),
                sql("select fnumber, fformid, ftype, fversion, fenable, fname from t_svc_printmeta where fid = ?", tplId));
        JSONObject tpl = JSON.parseObject(sql("select fdata from t_svc_printmeta where fid = ?", tplId).get(0));
        // The template JSON gets the new fid as id, the new number as key and paper key, and names
        // tpl_new1 in stplId.
        assertEquals("[" + tplId + ",demo_dsbill_tpl_copy,tpl_new1]demo_dsbill_tpl_copy", at(tpl, "$['id','key','stplId']")
                + at(tpl, "$.paper.key"));
        // The template-management record of the copy is enabled as well.
        assertEquals(Arrays.asList("1"), sql("select fenable from t_bas_printtplinfo where fprinttplid = ?", tplId));

        // Copying again proposes the same number, which now exists, so it is refused.
        r = form(COPY, "--param", "oriTplId=tpl_new1", "--click", "btnok");
        assertEquals("模板编码已存在，请重新输入。", actions(r, "showTipNotification").get(0).getString("message"));
        // Uppercase, hyphen and "!" break the lowercase/digit/underscore rule, and the dialog
        // stays open.
        r = form(COPY, "--param", "oriTplId=tpl_new1", "--set", "number=Bad-No!", "--click", "btnok");
        assertEquals("编码必须由小写字母、数字或下划线组成。", actions(r, "showTipNotification").get(0).getString("message"));
        assertFalse(r.getBooleanValue("closed"));
    }

    @Test
    public void sourcePickedInTheDialogSetsTheNumberTooLongNumbersAreRefusedAndCancelReturnsNothing() throws Exception {
        // Fifty-one characters exceed the 50 limit; picking the source again resets the number to
        // the proposed one; cancel then closes the dialog without returning data.
        JSONObject r = form(COPY, "--set", "oritpl=tpl_new1", "--set", "number=" + String.join("", Collections.nCopies(51, "n")),
                "--click", "btnok", "--set", "oritpl=tpl_new1", "--click", "btncancel");
        assertEquals("编码长度不能超过50个字符。", actions(r, "showTipNotification").get(0).getString("message"));
        assertEquals("demo_dsbill_tpl_copy", r.getJSONObject("values").getString("number"));
        assertTrue(r.getBooleanValue("closed") && actions(r, "returnDataToParent").isEmpty());

        // Picking the source in the dialog, instead of passing oriTplId, still copies into
        // demo_dsbill.
        r = form(COPY, "--set", "oritpl=tpl_new1", "--set", "number=copy_from_picker", "--click", "btnok");
        assertEquals("copy_from_picker", actions(r, "returnDataToParent").get(0).getJSONObject("data").getString("number"));
        assertEquals(Arrays.asList("demo_dsbill"), sql("select fformid from t_svc_printmeta where fnumber = 'copy_from_picker'"));
    }

    // ---------------------------------------------------------------- 5 fonts

    @Test
    public void uploadedFontIsSavedAsAResourceListedInTheModelRefusedTwiceAndDeletedWithItsFile() throws Exception {
        // Skips rather than fails when no font file was found.
        Assume.assumeTrue("no TrueType font on this machine", TTF != null);
        // Caching first shows that submitting the font refreshes the model, which the FontMapping
        // lookup further down checks.
        model(); // cached before the upload

        JSONObject v = form(FONT, "--upload", "attachmentpanel=" + TTF, "--op", "submit").getJSONObject("values");
        String id = v.getString("id");
        // The name is the Chinese font name, the number the English one; billno equals the new id.
        assertEquals("[" + TTF_NAME + "," + fontName(Locale.ENGLISH) + ",B,demo," + id + "]",
                at(v, "$['name','number','billstatus','tenantid','billno']"));
        String resource = sql("select fprinttplid, ftype, ffiletype, fpowerscope, ffilesize, furl from t_svc_printresource"
                + " where fid = ?", v.getString("rcid")).get(0);
        // The resource row is tied to the font id and records file type ttf, the exact byte size
        // and a path under the tenant's and user's font folder.
        assertTrue(resource, resource.startsWith(id + "|3|ttf|4|" + Files.size(TTF) + "|/prtfont/demo/1001/"));
        // The URL is the last column of the pipe-joined row.
        String url = resource.substring(resource.lastIndexOf('|') + 1);
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(url));
        assertEquals("[" + TTF_NAME + "]", at(model(), "$.FontMapping[Code='" + fontName(Locale.ENGLISH) + "'].Name"));

        // The same file submitted again is refused, the operation is cancelled and still only one
        // font row exists.
        JSONObject r = form(FONT, "--upload", "attachmentpanel=" + TTF, "--op", "submit");
        assertEquals("当前字体已经上传，请勿重复上传。", actions(r, "showErrorNotification").get(0).getString("message"));
        assertEquals("cancelled", actions(r, "operation").get(0).getString("result"));
        assertEquals(Arrays.asList("1"), sql("select count(*) from t_svc_prtfont where fname = ?", TTF_NAME));

        // Deleting the bill removes the font row, its resource row, the stored file and its entry
        // in the model.
        form(FONT, "--pk", id, "--op", "delete");
        assertEquals(Arrays.asList("0|0"), sql("select (select count(*) from t_svc_prtfont where fid = ?),"
                + " (select count(*) from t_svc_printresource where fid = ?)", id, v.getString("rcid")));
        assertFalse(FileServiceFactory.getAttachmentFileService().exists(url));
        assertFalse(PrintControlUtils.getControlModel().contains(TTF_NAME));
    }

    @Test
    public void notAFontIsNotKeptAndASharedFontKeepsItsBytesUntilItsFileIsRemoved() throws Exception {
        // A .ttf name with text content, so only reading the file can reveal that it is not a
        // font.
        Path notFont = Files.createTempFile("notafont", ".ttf");
        Files.write(notFont, "plain text".getBytes());
        JSONObject r = form(FONT, "--upload", "attachmentpanel=" + notFont, "--op", "save");
        Files.delete(notFont);
        assertEquals(2, actions(r, "showErrorNotification").size());
        // The second error says no attachment was kept, and the name stays null because no font
        // was read.
        assertEquals("请先上传附件。", actions(r, "showErrorNotification").get(1).getString("message"));
        assertNull(r.getJSONObject("values").getString("name"));

        Assume.assumeTrue("no TrueType font on this machine", TTF != null);
        JSONObject v = form(FONT, "--set", "source=1", "--upload", "attachmentpanel=" + TTF, "--op", "save").getJSONObject("values");
        String rcId = v.getString("rcid");
        // With source set to 1, the bytes are kept in fdata, whose length equals the file size,
        // and furl is a blank.
        assertEquals(Arrays.asList(" |" + Files.size(TTF)), sql("select furl, length(fdata) from t_svc_printresource where fid = ?", rcId));

        // Removing the only attachment clears the name, billno and rcid, and deletes the resource
        // row.
        v = form(FONT, "--pk", v.getString("id"), "--remove", "attachmentpanel=0").getJSONObject("values");
        assertEquals("[,,]", at(v, "$['name','billno','rcid']"));
        assertEquals(Arrays.asList("0"), sql("select count(*) from t_svc_printresource where fid = ?", rcId));
    }

    @Test
    public void aFontListedInFontsPropertiesLoadsFromTheTenantsFontFolder() throws Exception {
        Assume.assumeTrue("no TrueType font on this machine", TTF != null);
        // The font goes into the tenant font folder under the file name that fonts.properties maps
        // userfont to.
        Files.copy(TTF, Paths.get(KDFont.getFontFilesDir(), "userfont.ttf"), StandardCopyOption.REPLACE_EXISTING);
        Path names = Paths.get(System.getProperty("user.dir"), "font", "fonts.properties");
        // The mapping file lives in the font folder under the working directory and is removed in
        // finally.
        Files.write(names, "userfont=userfont.ttf".getBytes(StandardCharsets.ISO_8859_1));
        try {
            assertNotNull(KDFont.loadFont("userfont", Font.PLAIN, 12));
        } finally {
            Files.delete(names);
        }
    }

    /**
     * Prefers the fixed DejaVu path. Otherwise it takes the first .ttf in sorted order under
     * /usr/share/fonts, so the choice is the same on each run; an IOException, such as a missing
     * folder, gives null.
     */
    private static Path ttf() {
        Path dejaVu = Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        try (Stream<Path> files = Files.walk(Paths.get("/usr/share/fonts"))) {
            return Files.isRegularFile(dejaVu) ? dejaVu : files.filter(f -> f.toString().toLowerCase(Locale.ENGLISH).endsWith(".ttf"))
                    .sorted().findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the font's name for the locale from the file; a read or format failure is rethrown
     * unchecked so this can run in a field initializer.
     */
    private static String fontName(Locale locale) {
        try {
            return Font.createFont(Font.TRUETYPE_FONT, TTF.toFile()).getFontName(locale);
        } catch (IOException | FontFormatException e) {
            throw new IllegalStateException(e);
        }
    }
}
