package kd.bos.print.business.scheme.dao;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import host.HostRunner;
import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;

/**
 * The print-scheme menu on examples/menu.json (clouds 财务云, 供应链云; apps 总账, 采购管理, 销售管理
 * and its extension app; forms with and without templates; menus hidden on the portal by users 1001
 * and 1002), loaded as the host runner loads it.
 */
public class CloudAppMenuDaoTest {

    @Before
    public void load() throws Exception {
        HostRunner.loadSettings("host.properties");
        HostRunner.loadInput("examples/menu.json");
        // the user and language of host.properties (zh_CN), whatever an earlier test left
        RequestContext.set(RequestContext.fromSettings());
    }

    /** A node as "text(data)[children]", e.g. 总账(app)[]. */
    private static String show(TreeNode node) {
        String children = node.getChildren() == null ? ""
                : node.getChildren().stream().map(CloudAppMenuDaoTest::show).collect(Collectors.joining(", ", "[", "]"));
        return node.getText() + "(" + node.getData() + ")" + children;
    }

    @Test
    public void treeListsFormsWithTemplatesUnderTheirAppAndCloud() {
        TreeNode root = CloudAppMenuDao.getTree();
        // 总账's form has only an en_US name: absent; 采购订单 has two templates: once; 发货通知单 has
        // no template: absent; 销售退货单 belongs to the extension app: under 销售管理
        assertEquals("全部(null)["
                + "财务云(cloud)[总账(app)[]], "
                + "供应链云(cloud)[采购管理(app)[采购订单(menu)], "
                + "销售管理(app)[销售订单(menu), 销售退货单(menu)]]]", show(root));
        TreeNode sal = root.getChildren().get(1).getChildren().get(1);
        assertEquals("menu_cloud_scm|menu_app_sal", sal.getParentid() + "|" + sal.getId());
        assertEquals(Arrays.asList("menu_e_salorder", "menu_e_salreturn"),
                sal.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals("menu_app_sal", sal.getChildren().get(1).getParentid());
    }

    @Test
    public void hiddenMenusAreThePortalsOfTheUserTheBlackListAndTheMenusWithoutPermission() {
        assertEquals(Arrays.asList("menu_m_salorder", "menu_m_report", "menu_m_saldelivery"),
                CloudAppMenuDao.getHiddenMenusByAppId("menu_app_sal"));
    }
}
