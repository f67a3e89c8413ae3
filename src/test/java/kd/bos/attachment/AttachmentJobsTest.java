/*
 * Exercises the attachment panel, attachment field, picture field, image list and the attachment
 * and temp-file web actions, end to end on the demo bill. A one-time setup loads settings and
 * input, inserts bill rows 90011 to 90019 and clears the form's attachment, attachment-data,
 * mapping and entry tables, so later counts hold only this run's rows. Each test runs a form
 * script through form(), which waits for pooled background work and fails on any exception action,
 * and then checks the database through SQL, the file services, and the actions sent to the client.
 * Web requests go through web() or webAs(); webAs always restores user 1001 afterwards, which
 * later requests in a test and other tests rely on.
 */
package kd.bos.attachment;

import static kd.bos.form.plugin.print.PrintSelectExample.sql;
import static kd.bos.print.business.DesignerExample.actions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import host.HostDb;
import host.HostRunner;
import host.WebHost;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.PictureProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;

/**
 * The attachment jobs on the example input examples/attachments.json (bill form demo_attbill with
 * an attachment panel, an attachment field, a picture field and an image list), driven as the host
 * runner drives them: web requests through WebHost, the user's part on the bill through FormHost.
 * Each test works on its own bill (900xx), so the stored rows of one do not show in another.
 */
public class AttachmentJobsTest {

    private static final String FORM = "demo_attbill";

    /**
     * The plain bill plug-in class, used where a test needs no custom plug-in behaviour.
     */
    private static final String PLUGIN = AbstractBillPlugIn.class.getName();

    @BeforeClass
    public static void loadExampleInput() throws Exception {
        HostRunner.loadSettings("host.properties");
        HostRunner.loadInput("examples/attachments.json");
        JSONArray bills = new JSONArray();
        // Nine bills, 90011 to 90019, each with bill number ATT-T plus its key and an attachment
        // count starting at 0.
        for (int pk = 90011; pk <= 90019; pk++) {
            bills.add(JSON.parseObject("{\"fid\": " + pk + ", \"fbillno\": \"ATT-T" + pk + "\", \"fattcount\": 0,"
                    + " \"fpicturefield\": \"\"}"));
        }
        JSONObject rows = new JSONObject();
        rows.put("t_demo_attbill", bills);
        HostDb.load(rows);
        // Rows left by earlier runs are removed, including every mapping still syncing with status
        // ING, whatever its form.
        sql("delete from t_bas_attachment where fbilltype = ?", FORM);
        sql("delete from t_bd_attachment where fentitynum = ?", FORM);
        sql("delete from t_bas_billfilemapping where fbizobjid = ? or fsyncstatus = 'ING'", FORM);
        sql("delete from t_demo_attbill_att");
    }

    /** Refuses (UploadListener veto) every upload that brings an .exe file. */
    public static class NoExePlugin extends AbstractBillPlugIn implements UploadListener {
        @Override
        public void registerListener(EventObject e) {
            // Hooks the plug-in onto the panel keyed attachmentpanel when the form registers
            // listeners, so the veto below reaches that panel's uploads only.
            this.<AttachmentPanel>getControl("attachmentpanel").addUploadListener(this);
        }

        @Override
        public void upload(UploadEvent evt) {
            // Each entry of the event's URL list is a map carrying the file name; one .exe among
            // them cancels the whole upload with the message shown to the user.
            for (Object url : evt.getUrls()) {
                if (String.valueOf(((Map<?, ?>) url).get("name")).endsWith(".exe")) {
                    evt.setCancel(true);
                    evt.setCancelMsg("不收可执行文件");
                }
            }
        }
    }

    @Test
    public void panelUploadsListsRenamesMarksAndRemovesItsFiles() throws Exception {
        // Four temp-file uploads through the web action; u4 is the .exe the plug-in will refuse.
        String u1 = upload("contract.pdf", "%PDF contract"), u2 = upload("list.csv", "name,qty\nwidget,3\n");
        String u3 = upload("spec.pdf", "%PDF spec"), u4 = upload("tool.exe", "MZ");
        // Three files announced and uploaded together, the .exe in a separate upload, then p-3
        // renamed, p-1 marked and p-3 removed, then a save and a panel refresh.
        JSONObject r = form("90011", NoExePlugin.class.getName(),
                "--invoke", "attachmentpanel.beforeUpload=[[{\"uid\":\"p-1\"},{\"uid\":\"p-2\"},{\"uid\":\"p-3\"}]]",
                "--invoke", "attachmentpanel.upload=[[" + att("p-1", "contract.pdf", u1) + "," + att("p-2", "list.csv", u2)
                        + "," + att("p-3", "spec.pdf", u3) + "]]",
                "--invoke", "attachmentpanel.upload=[[" + att("p-4", "tool.exe", u4) + "]]",
                "--invoke", "attachmentpanel.rename=[\"p-3\",\"规格.pdf\"]",
                "--invoke", "attachmentpanel.mark=[\"p-1\",\"待签\"]",
                "--invoke", "attachmentpanel.remove=[" + att("p-3", "规格.pdf", u3) + "]",
                "--op", "save", "--update", "attachmentpanel");

        // The plug-in's veto text is expected as the first tip notification.
        assertEquals("不收可执行文件", actions(r, "showTipNotification").get(0).getString("message"));
        JSONArray list = panelList(r);
        // Only p-1 and p-2 survive, the .exe having been vetoed and p-3 removed; the description
        // set by mark stays on p-1 and the bill's attachment count is 2.
        assertEquals(Arrays.asList("p-1", "p-2"), field(list, "uid"));
        assertEquals("待签", list.getJSONObject(0).getString("description"));
        assertEquals(2, r.getJSONObject("values").getIntValue("attcount"));
        // the removed temp file is gone from the temp-file cache; the saved ones are stored files
        assertNull(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(u3));
        // Each row is uid|name|description|file id, ordered by uid; the file id must be a stored
        // path starting with /, and its bytes must equal the uploaded content.
        List<String> stored = sql("select concat(fuid, '|', fattachmentname, '|', fdescription, '|', ffileid)"
                + " from t_bas_attachment where fbilltype = ? and finterid = '90011' order by fuid", FORM);
        assertEquals(2, stored.size());
        assertTrue(stored.get(0), stored.get(0).startsWith("p-1|contract.pdf|待签|/"));
        // split takes a regex, so the bar is escaped, since a bare bar means alternation; index 3
        // is the file id.
        assertEquals("%PDF contract", read(stored.get(0).split("\\|")[3]));

        // the saved bill: rename the one, remove the other
        String p2Path = stored.get(1).split("\\|")[3];
        // The saved bill is reopened with the plain plug-in; p-2 is removed through the list entry
        // the previous run sent to the client.
        r = form("90011", PLUGIN, "--invoke", "attachmentpanel.rename=[\"p-1\",\"合同-签字版.pdf\"]",
                "--invoke", "attachmentpanel.remove=[" + list.getJSONObject(1).toJSONString() + "]",
                "--update", "attachmentpanel");
        list = panelList(r);
        assertEquals(Arrays.asList("合同-签字版.pdf"), field(list, "name"));
        assertEquals(1, r.getJSONObject("values").getIntValue("attcount"));
        // No save is run here, yet the table already shows the rename and lacks p-2, so changes on
        // a saved bill's panel are expected to be stored at once.
        assertEquals(Arrays.asList("p-1|合同-签字版.pdf"), sql("select concat(fuid, '|', fattachmentname)"
                + " from t_bas_attachment where fbilltype = ? and finterid = '90011'", FORM));
        // Removing a stored attachment also deletes its file from the attachment file service.
        assertFalse(FileServiceFactory.getAttachmentFileService().exists(p2Path));
    }

    @Test
    public void attachmentFieldKeepsPostedFilesAndDeletesTheFlaggedOne() throws Exception {
        String u1 = upload("spec.pdf", "%PDF field spec"), u2 = upload("list.csv", "a,b\n1,2\n");
        // postBack takes the file list plus two -1 arguments; the save stores the files as
        // attachment data rows linked through the bill's entry table.
        form("90012", PLUGIN, "--invoke", "attachmentfield.beforeUpload=[[{\"uid\":\"f-1\"},{\"uid\":\"f-2\"}]]",
                "--invoke", "attachmentfield.postBack=[[" + att("f-1", "spec.pdf", u1) + "," + att("f-2", "list.csv", u2)
                        + "],-1,-1]", "--op", "save");
        // Rows read as uid|temp flag|url; the saved file keeps temp flag 1 and a stored url
        // starting with /, whose bytes are read through index 2.
        List<String> saved = sql("select concat(fuid, '|', ftempfile, '|', furl) from t_bd_attachment"
                + " where fid in (select fbasedataid from t_demo_attbill_att where fid = 90012) order by fuid");
        assertEquals(2, saved.size());
        assertTrue(saved.get(0), saved.get(0).startsWith("f-1|1|/"));
        assertEquals("%PDF field spec", read(saved.get(0).split("\\|")[2]));

        // reopened: the field shows both files; a post back flagging one deletes it
        String kept = att("f-1", "spec.pdf", u1);
        // att() builds a flat object with a single closing brace, so the replace adds the delete
        // flag exactly once.
        String deleted = att("f-2", "list.csv", u2).replace("}", ",\"delete\":true}");
        // The update first sends the reopened field's value, then the post back flags f-2 and the
        // save applies it.
        JSONObject r = form("90012", PLUGIN, "--update", "attachmentfield",
                "--invoke", "attachmentfield.postBack=[[" + kept + "," + deleted + "],-1,-1]", "--op", "save");
        // fieldValue returns the first value sent, from before the post back, so it still lists
        // both files.
        JSONArray bound = fieldValue(r, "attachmentfield");
        assertEquals(Arrays.asList("f-1", "f-2"), field(bound, "uid"));
        // After the save only f-1 stays linked to the bill, and the search by form number shows
        // that f-2's data row is deleted, not just unlinked.
        assertEquals(Arrays.asList("f-1"), sql("select fuid from t_bd_attachment where fid in"
                + " (select fbasedataid from t_demo_attbill_att where fid = 90012)"));
        assertEquals(Arrays.asList("f-1"), sql("select fuid from t_bd_attachment where fentitynum = ?"
                + " and fuid like 'f-%'", FORM));
    }

    @Test
    public void picturesWriteAndRemoveBillFileMappings() throws Exception {
        // Pictures go straight into the image file service; the returned paths are what the field
        // and the list store.
        FileService images = FileServiceFactory.getImageFileService();
        String field = images.upload(new FileItem("field.png", "/t8test/pic/field.png", bytes("PNG field")));
        String a = images.upload(new FileItem("a.png", "/t8test/pic/a.png", bytes("PNG a")));
        String b = images.upload(new FileItem("b.png", "/t8test/pic/b.png", bytes("PNG b")));
        // Sets and refreshes the picture field, asks for its preview URL, uploads two images to
        // the image list, then saves.
        JSONObject r = form("90013", PLUGIN, "--set", "picturefield=" + field, "--update", "picturefield",
                "--invoke", "picturefield.getImagePreviewUrl=[[\"" + field + "\"]]",
                "--invoke", "imagelistap.upload=[[{\"url\":\"" + a + "\",\"name\":\"a.png\"},{\"url\":\"" + b
                        + "\",\"name\":\"b.png\"}]]", "--op", "save");
        assertEquals(Arrays.asList(field), sql("select fpicturefield from t_demo_attbill where fid = 90013"));
        // Mapping rows are type|key|path of SUCCESS rows, sorted as text, so the two imagelist
        // rows come before the picturefield row.
        assertEquals(Arrays.asList("imagelist|imagelistap|" + a, "imagelist|imagelistap|" + b,
                "picturefield|picturefield|" + field), mappings("90013"));
        // the preview URL is a temp file with the picture's bytes
        String free = ((JSONArray) ((JSONArray) actions(r, "invokeControlMethod").get(0).get("args")).get(0)).getString(0);
        // The temp-file download answer holds an MD5 of its body, compared with the MD5 of the
        // picture's bytes.
        JSONObject got = web("tempfile", "download", "configKey=redis.serversForCache", "id=" + UrlUtil.getParam(free, "id"));
        assertEquals(DigestUtils.md5Hex("PNG field"), got.getString("bodyMd5"));

        // Removing b from the image list drops its mapping without a save, while a's and the
        // field's mappings stay.
        form("90013", PLUGIN, "--invoke", "imagelistap.remove=[[{\"url\":\"" + b + "\",\"index\":1}]]");
        assertEquals(Arrays.asList("imagelist|imagelistap|" + a, "picturefield|picturefield|" + field), mappings("90013"));
    }

    /** Sets the attachment field to the attachments of the custom parameter attIds (item "setatt"). */
    public static class SetAttachmentsPlugin extends AbstractBillPlugIn {
        @Override
        public void itemClick(ItemClickEvent evt) {
            List<Object> ids = new ArrayList<>();
            // attIds arrives as a list whose entries may not be Longs, so each goes through its
            // text to a Long before the field is set to those ids.
            for (Object id : (List<?>) getView().getFormShowParameter().getCustomParam("attIds")) {
                ids.add(Long.valueOf(id.toString()));
            }
            getModel().setValue("attachmentfield", ids.toArray());
        }
    }

    @Test
    public void fieldPropsSetTheFieldRowsAndThePictureListColumn() throws Exception {
        JSONArray atts = new JSONArray();
        // Two attachment data rows, 95001 and 95002, whose names are multilingual JSON holding the
        // file name under GLang.
        for (int i = 1; i <= 2; i++) {
            atts.add(JSON.parseObject("{\"fid\": 9500" + i + ", \"fuid\": \"prop-" + i + "\", \"fname\": \"{\\\"GLang\\\":"
                    + "\\\"prop" + i + ".txt\\\"}\", \"furl\": \"/t8test/prop" + i + ".txt\", \"fsize\": 3, \"fstatus\": \"B\","
                    + " \"ftempfile\": 1, \"fcreatetime\": \"2026-12-01 10:00:00\", \"fentitynum\": \"demo_attbill\"}"));
        }
        JSONObject rows = new JSONObject();
        rows.put("t_bd_attachment", atts);
        HostDb.load(rows);
        String plugin = SetAttachmentsPlugin.class.getName();
        // The custom parameter carries the ids, the click on setatt sets the field, and the save
        // writes the entry rows.
        JSONObject r = form("90014", plugin, "--param", "attIds=[95001,95002]", "--click", "setatt", "--op", "save",
                "--update", "attachmentfield");
        // One entry row per id, each holding the attachment data id.
        assertEquals(Arrays.asList("95001", "95002"), sql("select fbasedataid from t_demo_attbill_att where fid = 90014"
                + " order by fbasedataid"));
        // The names sent to the client are taken from the multilingual name, without the JSON
        // wrapper.
        assertEquals(Arrays.asList("prop1.txt", "prop2.txt"),
                field(fieldValue(r, "attachmentfield"), "name"));
        // a new set replaces the rows
        form("90014", plugin, "--param", "attIds=[95002]", "--click", "setatt", "--op", "save");
        // A second set of only 95002 leaves one row, so setting the field replaces the rows
        // instead of adding to them.
        assertEquals(Arrays.asList("95002"), sql("select fbasedataid from t_demo_attbill_att where fid = 90014"));

        // The picture property builds its list-column node with a null argument, and that node is
        // expected to have the picture-list column type.
        PictureProp picture = (PictureProp) EntityMetadataCache.getDataEntityType(FORM).getProperty("picturefield");
        Map<String, Object> col = picture.createEntityTreeNode(null);
        assertEquals("PictureListColumnAp", col.get("Type"));
    }

    @Test
    public void downloadGivesStoredBytesOnlyToUsersWithTheBillsRight() throws Exception {
        // The file is stored under the form's app and form folders; the row below binds it to bill
        // 90015's panel.
        String path = FileServiceFactory.getAttachmentFileService().upload(
                new FileItem("report.pdf", "/demo/demoapp01/demo_attbill/t8test/report.pdf", bytes("%PDF report")));
        JSONObject rows = new JSONObject();
        rows.put("t_bas_attachment", JSON.parseArray("[{\"fid\": 96001, \"fbilltype\": \"demo_attbill\", \"finterid\":"
                + " \"90015\", \"fattachmentpanel\": \"attachmentpanel\", \"fuid\": \"dl-1\", \"fattachmentname\":"
                + " \"report.pdf\", \"ffileid\": \"" + path + "\"}]"));
        HostDb.load(rows);
        // The download request names the file path together with the app and form.
        String[] request = {"attachment", "download", "path=" + path, "appId=demoapp01", "fId=demo_attbill"};

        // the first download finds no bill-file mapping and writes it from the stored attachment
        assertEquals(DigestUtils.md5Hex("%PDF report"), webAs("1001", request).getString("bodyMd5"));
        // The mapping is written by pooled background work, so the test waits for the pools to be
        // idle before reading it.
        ThreadPools.awaitIdle(30000);
        assertEquals(Arrays.asList("attachmentpanel|attachmentpanel|" + path), mappings("90015"));
        // No mapping for the path is left in the ING state once the sync has finished.
        assertEquals(0, sql("select fid from t_bas_billfilemapping where fpath = ? and fsyncstatus = 'ING'", path).size());

        // User 1002 gets only the refusal text as body and no file.
        JSONObject refused = webAs("1002", request);
        assertEquals("无访问权限!", refused.getString("body"));
        assertNull(refused.get("bodyFile"));
        // User 1001 still downloads after the refusal, since webAs has put the context back.
        assertEquals(DigestUtils.md5Hex("%PDF report"), webAs("1001", request).getString("bodyMd5"));

        // a temp file put, then downloaded and printed, comes back whole
        String body = web("tempfile", "testPut", "content=hello temp file", "filename=put.txt").getString("body");
        // The temp-file id is the hex value of the id parameter in the put answer.
        Matcher id = Pattern.compile("id=([0-9a-f]+)").matcher(body);
        assertTrue(body, id.find());
        JSONObject down = web("tempfile", "download", "configKey=redis.serversForCache", "id=" + id.group(1));
        assertEquals(DigestUtils.md5Hex("hello temp file"), down.getString("bodyMd5"));
        // The downloaded file keeps the name given at put time.
        assertTrue(down.getString("bodyFile").endsWith("put.txt"));
        JSONObject print = web("tempfile", "print", "configKey=redis.serversForCache", "id=" + id.group(1));
        assertEquals(DigestUtils.md5Hex("hello temp file"), print.getString("bodyMd5"));
    }

    @Test
    public void uploadCheckEntryBlocksAnotherUsersTempDownload() throws Exception {
        // Upload by user 1001, put on bill 90016's panel without a save, so the file is still a
        // temp file.
        String url = upload("private.pdf", "%PDF private");
        form("90016", PLUGIN, "--invoke", "attachmentpanel.beforeUpload=[[{\"uid\":\"t-1\"}]]",
                "--invoke", "attachmentpanel.upload=[[" + att("t-1", "private.pdf", url) + "]]");
        // the request names the temp file by id among other parameters
        String[] request = {"tempfile", "download", "configKey=redis.serversForCache",
                "id=" + UrlUtil.getParam(url, "id"), "appId=demoapp01", "fId=" + FORM};
        // Another user asking for the temp file by its id, even with app and form given, gets no
        // file and an error JSON with the refusal description.
        JSONObject asOther = webAs("1002", request);
        assertNull("another user got the file", asOther.get("bodyFile"));
        JSONObject refused = JSON.parseObject(asOther.getString("body"));
        assertEquals("error", refused.getString("status"));
        assertEquals("无访问权限!", refused.getString("description"));
        // The uploading user still receives the bytes through the same request.
        assertEquals(DigestUtils.md5Hex("%PDF private"), webAs("1001", request).getString("bodyMd5"));
    }

    @Test
    public void uploadRefusesFormulaCsvAndUsersWithoutTheEditRight() throws Exception {
        // A CSV cell that starts with a formula after a space is refused with the security
        // message.
        assertEquals("上传失败，文件中存在恶意信息，安全校验不通过。",
                post("1001", "evil.csv", "name,qty\n =1+cmd|' /C calc'!A0,3\n").getString("description"));
        // a formula word inside a cell is no formula: the file passes and comes back whole
        String clean = "name,note\nwidget,run cmd=1\n";
        // A formula-like word in the middle of a cell is accepted, and the download returns the
        // file unchanged, as checked by MD5.
        String url = upload("clean.csv", clean);
        assertEquals(DigestUtils.md5Hex(clean), web("tempfile", "download", "configKey=redis.serversForCache",
                "id=" + UrlUtil.getParam(url, "id")).getString("bodyMd5"));
        // User 1002 lacks the form's modify right, so the upload is refused with the permission
        // message naming the form.
        assertEquals("您没有“附件演示单”的“修改”操作的功能权限。", post("1002", "list.csv", clean).getString("description"));
    }

    @Test
    public void panelRenameKeepsTheExtensionAndRefusesBadNames() throws Exception {
        String url = upload("memo.txt", "memo");
        StringBuilder longName = new StringBuilder();
        // 300 characters, longer than the 255 allowed for a name.
        for (int i = 0; i < 300; i++) {
            longName.append('m');
        }
        // Renames in order: a changed extension, no extension, a forbidden colon, a valid name,
        // and the overlong name.
        JSONObject r = form("90017", PLUGIN, "--invoke", "attachmentpanel.upload=[[" + att("r-1", "memo.txt", url) + "]]",
                "--invoke", "attachmentpanel.rename=[\"r-1\",\"memo.doc\"]",
                "--invoke", "attachmentpanel.rename=[\"r-1\",\"memo\"]",
                "--invoke", "attachmentpanel.rename=[\"r-1\",\"a:b.txt\"]",
                "--invoke", "attachmentpanel.rename=[\"r-1\",\"纪要.txt\"]",
                "--invoke", "attachmentpanel.rename=[\"r-1\",\"" + longName + ".txt\"]",
                "--update", "attachmentpanel");
        // The colon rename brings the tip listing the forbidden characters.
        assertTrue(actions(r, "showTipNotification").get(0).getString("message").startsWith("文件名不能包含下列任何字符"));
        List<String> renamed = new ArrayList<>();
        // Collects the names of rename calls sent to the client, in order; only the valid name and
        // the cut long name get there.
        for (JSONObject a : actions(r, "invokeControlMethod")) {
            if ("rename".equals(a.getString("method"))) {
                renamed.add(a.getJSONArray("args").getJSONObject(0).getString("name"));
            }
        }
        // the long name is cut to 255 characters with its extension kept
        String cut = longName.substring(0, 251) + ".txt";
        // The long name is cut to 251 characters plus .txt, 255 in all, and the panel's last list
        // shows that name.
        assertEquals(Arrays.asList("纪要.txt", cut), renamed);
        assertEquals(Arrays.asList(cut), field(panelList(r), "name"));
    }

    @Test
    public void panelRenameOfANameWithoutExtensionKeepsTheName() throws Exception {
        String url = upload("NOTES", "notes");
        JSONObject r = form("90017", PLUGIN, "--invoke", "attachmentpanel.upload=[[" + att("r-2", "NOTES", url) + "]]",
                "--invoke", "attachmentpanel.rename=[\"r-2\",\"NOTES.txt\"]", "--update", "attachmentpanel");
        // Adding an extension to a name that has none is not applied, so the panel keeps NOTES.
        assertEquals(Arrays.asList("NOTES"), field(panelList(r), "name"));
    }

    @Test
    public void downloadOfAFileWhoseBillTypeIsGoneLeavesNoSyncingMapping() throws Exception {
        // The attachment row names bill type demo_gonebill, and the mapping sync fails on it.
        String path = "/demo/t2test/orphan.pdf";
        JSONObject rows = new JSONObject();
        rows.put("t_bas_attachment", JSON.parseArray("[{\"fid\": 96002, \"fbilltype\": \"demo_gonebill\", \"finterid\":"
                + " \"90020\", \"fattachmentpanel\": \"attachmentpanel\", \"fuid\": \"dl-2\", \"fattachmentname\":"
                + " \"orphan.pdf\", \"ffileid\": \"" + path + "\"}]"));
        HostDb.load(rows);
        try {
            // Only the side effect counts here: after the pools are idle, no mapping row exists
            // for the path.
            web("attachment", "download", "path=" + path);
            ThreadPools.awaitIdle(30000);
            // the sync failed on the bill type; a later download may try again
            assertEquals(0, sql("select fid from t_bas_billfilemapping where fpath = ?", path).size());
        } finally {
            // The cleanup runs even when the check fails, so the row and any mapping do not show
            // in other tests.
            sql("delete from t_bas_attachment where fid = 96002");
            sql("delete from t_bas_billfilemapping where fpath = ?", path);
        }
    }

    @Test
    public void downloadRefusesParentPathsAndAnswersMissingFiles() throws Exception {
        // A path that climbs out with .. is answered with status 400 and the ILLEGAL_PATH error.
        JSONObject illegal = web("attachment", "download", "path=/demo/../../etc/passwd");
        assertEquals(400, illegal.getIntValue("status"));
        assertEquals("ILLEGAL_PATH", illegal.getString("error"));
        // The bare root path is refused like a file without rights, and a missing file gets the
        // not-found description.
        assertEquals("无访问权限!", web("attachment", "download", "path=/").getString("body"));
        assertEquals("文件不存在。", JSON.parseObject(web("attachment", "download", "path=/t8test/none.txt")
                .getString("body")).getString("description"));
        // An unknown temp-file id gets this exact quoted text, compared as a whole string.
        assertEquals("{'success':'false';'errorCode':'NotFound'}",
                web("tempfile", "download", "configKey=redis.serversForCache", "id=0abc").getString("body"));
    }

    @Test
    public void fieldUrlStaysOneOverBindingsAndDownloadsANameWithPlusOrPercent() throws Exception {
        for (String name : new String[] {"a+b 50%.txt", "c+d.txt"}) {
            // The first name, with + and %, goes to bill 90018, the second to 90019.
            String pk = name.startsWith("a") ? "90018" : "90019";
            // The content equals the name, so the MD5 of the name checks the downloaded bytes.
            String u = upload(name, name);
            form(pk, PLUGIN, "--invoke", "attachmentfield.postBack=[[" + att("u-" + pk, name, u) + "],-1,-1]",
                    "--op", "save");
            // Reopen, rename and mark the file, refreshing the field after each step, so three
            // field values are sent.
            JSONObject r = form(pk, PLUGIN, "--update", "attachmentfield",
                    "--invoke", "attachmentfield.rename=[\"u-" + pk + "\",\"a+b 51%.txt\"]", "--update", "attachmentfield",
                    "--invoke", "attachmentfield.mark=[\"u-" + pk + "\",\"ok\"]", "--update", "attachmentfield");
            // All URLs sent must be one string; re-encoding on each binding would turn %2B into
            // %252B and add a second entry.
            Set<String> urls = new HashSet<>();
            for (JSONObject a : actions(r, "setFieldProperty")) {
                urls.add(((JSONArray) a.get("value")).getJSONObject(0).getString("url"));
            }
            assertEquals(urls.toString(), 1, urls.size());
            // the client's request for the URL: the parameter comes decoded once
            String path = UrlUtil.getParam(urls.iterator().next(), "path");
            // The name is the failure message, showing which of the two files failed.
            assertEquals(name, DigestUtils.md5Hex(name),
                    web("attachment", "download", "path=" + path, "appId=demoapp01", "fId=" + FORM).getString("bodyMd5"));
        }
    }

    @Test
    public void printFileDownloadsOnlyForTheUserWhoPrintedIt() throws Exception {
        // The bytes become a temp file for the app and form, and the returned URL carries its id.
        String url = PrintFileUtil.byteToTempUrl("bill.pdf", "demoapp01", FORM, "%PDF bill".getBytes(StandardCharsets.UTF_8));
        String[] request = {"tempfile", "print", "configKey=redis.serversForCache", "id=" + UrlUtil.getParam(url, "id")};
        assertEquals(DigestUtils.md5Hex("%PDF bill"), webAs("1001", request).getString("bodyMd5"));
        // Another user's print request gets the no-permission text instead of the file.
        assertEquals("{'success':'false';'errorCode':'NO Permission!'}", webAs("1002", request).getString("body"));
    }

    @Test
    public void aWorkflowPageDownloadsThePrintFileOfAnotherUser() throws Exception {
        String url = PrintFileUtil.byteToTempUrl("bill.xls", "demoapp01", FORM, "bill sheet".getBytes(StandardCharsets.UTF_8));
        // A page whose custom SOURCE parameter is WF is put in the session under the page id
        // wfpage.
        FormShowParameter workflow = new FormShowParameter();
        workflow.setPageId("wfpage");
        workflow.setCustomParam("SOURCE", "WF");
        SessionManager.getCurrent().put("wfpage", new FormView(workflow));
        // Naming that page lets user 1002 download a print file that is not his.
        assertEquals(DigestUtils.md5Hex("bill sheet"), webAs("1002", "tempfile", "download", "configKey=redis.serversForCache",
                "id=" + UrlUtil.getParam(url, "id"), "pageId=wfpage").getString("bodyMd5"));
    }

    @Test
    public void removedTempFileNoLongerDownloads() throws Exception {
        // The id parameter is taken from the URL the upload returned.
        String id = "id=" + UrlUtil.getParam(upload("gone.txt", "gone"), "id");
        // Remove answers with a success JSON, and the same id then gets NotFound.
        assertEquals("{\"status\":\"success\"}", web("tempfile", "remove", "configKey=redis.serversForCache", id)
                .getString("body"));
        assertEquals("{'success':'false';'errorCode':'NotFound'}",
                web("tempfile", "download", "configKey=redis.serversForCache", id).getString("body"));
    }

    @Test
    public void panelKeyedOtherwiseWritesNoMappingUntilTheBillIsSaved() throws Exception {
        // A second bill form with only a bill number, a panel keyed attfiles and a save operation,
        // registered at runtime.
        JSONArray form = JSON.parseArray("[{\"id\": \"demo_attbill2\", \"type\": \"bill\", \"table\": \"t_demo_attbill2\","
                + " \"name\": \"附件单2\", \"app\": \"demoapp01\", \"fields\": [{\"key\": \"billno\", \"type\": \"text\"}],"
                + " \"controls\": {\"attfiles\": \"AttachmentPanel\"}, \"operations\": [{\"key\": \"save\", \"type\": \"save\"}]}]");
        EntityMetadataCache.register(form);
        // Clears the mappings of that form, so both counts below start from zero.
        sql("delete from t_bas_billfilemapping where fbizobjid = 'demo_attbill2'");
        String path = FileServiceFactory.getAttachmentFileService().upload(
                new FileItem("plan.pdf", "/demo/t16test/plan.pdf", bytes("%PDF plan")));
        // The upload names the stored file by its full attachment URL.
        String upload = "attfiles.upload=[[" + att("m-1", "plan.pdf", UrlService.getAttachmentFullUrl(path)) + "]]";
        // No --pk, so the bill here is not saved; after the pools are idle no mapping may exist.
        FormHost.form(Arrays.asList("demo_attbill2", PLUGIN, "--invoke", upload));
        ThreadPools.awaitIdle(30000);
        String mapped = "select fbillpkid from t_bas_billfilemapping where fbizobjid = 'demo_attbill2'";
        assertEquals(0, sql(mapped).size());
        // The same upload followed by a save writes one mapping, whose bill key is the saved
        // bill's id.
        JSONObject r = FormHost.form(Arrays.asList("demo_attbill2", PLUGIN, "--invoke", upload, "--op", "save"));
        ThreadPools.awaitIdle(30000);
        assertEquals(Arrays.asList(r.getJSONObject("values").getString("id")), sql(mapped));
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject form(String pk, String plugin, String... steps) throws Exception {
        // Form, plug-in and bill key come first, then the test's steps in order.
        List<String> args = new ArrayList<>(Arrays.asList(FORM, plugin, "--pk", pk));
        args.addAll(Arrays.asList(steps));
        JSONObject r = FormHost.form(args);
        // Waiting for idle pools lets the checks see rows written in the background.
        ThreadPools.awaitIdle(30000);
        // Any exception action fails the test at once with that action in the message.
        for (JSONObject e : actions(r, "exception")) {
            throw new AssertionError("request failed: " + e);
        }
        return r;
    }

    private static JSONObject web(String... args) throws Exception {
        // The arguments go in a resizable list.
        return WebHost.web(new ArrayList<>(Arrays.asList(args)));
    }

    private static JSONObject webAs(String user, String... args) throws Exception {
        // Appends --user and the user id to the request arguments.
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.add("--user");
        all.add(user);
        try {
            return WebHost.web(all);
        } finally {
            // back to the settings' user, as the other tests expect
            System.setProperty("user.id", "1001");
            RequestContext.set(RequestContext.fromSettings());
        }
    }

    /** Uploads the file through the attachment web action; returns its temp-file URL. */
    static String upload(String name, String content) throws Exception {
        // Uploads as user 1001 and fails with the whole answer unless the status is success.
        JSONObject body = post("1001", name, content);
        assertEquals(body.toJSONString(), "success", body.getString("status"));
        return body.getString("url");
    }

    /** The answer of the attachment web action to the user's upload of the file. */
    private static JSONObject post(String user, String name, String content) throws Exception {
        // The content is written as UTF-8 under target/att-test and sent as the request body file;
        // the body of the answer is parsed as JSON.
        File file = new File("target/att-test/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return JSON.parseObject(webAs(user, "attachment", "upload", "fileName=" + name, "appId=demoapp01", "fId=" + FORM,
                "--body", file.getPath()).getString("body"));
    }

    static String att(String uid, String name, String url) {
        // Plain concatenation without escaping: names and URLs must hold no quote or backslash;
        // size 10 and status success are fixed whatever the file.
        return "{\"uid\":\"" + uid + "\",\"name\":\"" + name + "\",\"url\":\"" + url + "\",\"size\":10,\"status\":\"success\"}";
    }

    /** The panel's last list sent to the client. */
    private static JSONArray panelList(JSONObject report) {
        // Takes the value of the last entry-property action; a report without one throws on get.
        List<JSONObject> sent = actions(report, "setEntryProperty");
        return (JSONArray) sent.get(sent.size() - 1).get("value");
    }

    /** The field's first value sent to the client. */
    private static JSONArray fieldValue(JSONObject report, String key) {
        // Returns the value of the first field-property action with that key.
        for (JSONObject a : actions(report, "setFieldProperty")) {
            if (key.equals(a.getString("key"))) {
                return (JSONArray) a.get("value");
            }
        }
        throw new AssertionError("no value of " + key + " in " + report);
    }

    private static List<String> field(JSONArray list, String key) {
        List<String> values = new ArrayList<>();
        for (Object o : list) {
            // Reads one key from each entry in list order; an entry without the key gives null.
            values.add(((JSONObject) o).getString(key));
        }
        return values;
    }

    private static List<String> mappings(String billPk) throws Exception {
        // Only SUCCESS rows, sorted by their joined text, so syncing or failed mappings do not
        // count.
        return sql("select concat(ffieldtype, '|', ffieldkey, '|', fpath) from t_bas_billfilemapping"
                + " where fbillpkid = ? and fsyncstatus = 'SUCCESS' order by 1", billPk);
    }

    static InputStream bytes(String text) {
        // UTF-8 bytes of the text as a stream, for the file-service uploads.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String path) throws Exception {
        // Reads the stored file as UTF-8 text and closes the stream.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
