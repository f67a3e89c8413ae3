/*
 * Checks that the host runner's module list has exactly four entries and that, looked up by name,
 * each module reports the expected class, description, app or package count.
 */
package host;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class HostRunnerTest {

    @Test
    public void modulesListsTheFourSdkModulesWithTheirPackages() throws Exception {
        JSONArray modules = HostRunner.modules();
        Map<String, JSONObject> byName = new HashMap<>();
        // Indexing by name keeps the checks independent of list order; a duplicate name would keep
        // only its last entry.
        for (Object o : modules) {
            byName.put(((JSONObject) o).getString("name"), (JSONObject) o);
        }
        assertEquals(4, modules.size());
        assertEquals("kd.bos.print.PrintModule", byName.get("kd.bos.print").getString("class"));
        assertEquals("bos-attachment sdk 文档模块", byName.get("kd.bos.svc.attachment").getString("desc"));
        assertEquals("sys", byName.get("kd.bos.svc.bos-svc-metadata").getString("app"));
        assertEquals(2, byName.get("kd.bos.svc.print").getJSONArray("packages").size());
    }
}
