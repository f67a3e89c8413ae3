/*
 * Opens the multi-select field picker over a fixed tree of three leaves with billno preset, then
 * checks the fields that confirming returns or the message shown when none is checked. open builds
 * the form arguments and appends each test's steps; each test loads the host settings before
 * calling it. The chosen fields are read from the data of the second-to-last action, parsed as
 * JSON text.
 */
package kd.bos.form.plugin.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import host.HostRunner;

/**
 * The field picker bos_printvariablefield in multi mode, on a tree of a bill with three fields,
 * "billno" preset.
 */
public class Variablefieldf7PluginTest {

    @Test
    public void okReturnsTheCheckedFieldsAndClosesOrAsksForOne() throws Exception {
        HostRunner.loadSettings("host.properties");
        // Selecting qty adds it to the preset billno, so the result lists billno then qty.
        JSONObject r = open("--select", "tv_fields=qty", "--click", "btnok");
        JSONArray actions = r.getJSONArray("actions");
        JSONArray fields = JSON.parseArray(actions.getJSONObject(actions.size() - 2).getString("data"));
        assertEquals("billno", fields.getJSONObject(0).getString("id"));
        assertEquals("qty", fields.getJSONObject(1).getString("id"));
        assertTrue(r.getBooleanValue("closed"));

        // Unchecking billno, with nothing else selected, leaves no field checked: the picker shows
        // a message as its last action and stays open.
        JSONObject none = open("--invoke", "tv_fields.check=[\"billno\",false]", "--click", "btnok");
        JSONArray noneActions = none.getJSONArray("actions");
        assertEquals("请选择映射字段", noneActions.getJSONObject(noneActions.size() - 1).getString("message"));
        assertFalse(none.getBooleanValue("closed"));
    }

    @Test
    public void okWithThePresetFieldUnchangedReturnsIt() throws Exception {
        HostRunner.loadSettings("host.properties");
        JSONObject r = open("--click", "btnok");
        assertTrue(r.toString(), r.getBooleanValue("closed"));
        JSONArray actions = r.getJSONArray("actions");
        // The second-to-last action's data holds the chosen fields as JSON text; with no change it
        // holds only the preset field.
        JSONArray fields = JSON.parseArray(actions.getJSONObject(actions.size() - 2).getString("data"));
        assertEquals(1, fields.size());
        assertEquals("billno", fields.getJSONObject(0).getString("id"));
    }

    private static JSONObject open(String... steps) throws Exception {
        // One root node with three leaves, each linked to it by parentid; nodeids=billno in the
        // arguments presets the first leaf.
        String tree = "{\"id\": \"bill\", \"parentid\": \"\", \"text\": \"送货单\", \"children\": ["
                + "{\"id\": \"billno\", \"parentid\": \"bill\", \"text\": \"单据编号\", \"leaf\": true},"
                + "{\"id\": \"customer\", \"parentid\": \"bill\", \"text\": \"客户\", \"leaf\": true},"
                + "{\"id\": \"qty\", \"parentid\": \"bill\", \"text\": \"数量\", \"leaf\": true}]}";
        List<String> args = new ArrayList<>(Arrays.asList("bos_printvariablefield", Variablefieldf7Plugin.class.getName(),
                "--param", "treenodes=" + tree, "--param", "ismulti=true", "--param", "nodeids=billno"));
        args.addAll(Arrays.asList(steps));
        return FormHost.form(args);
    }
}
