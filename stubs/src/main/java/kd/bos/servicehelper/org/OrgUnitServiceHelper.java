package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Host stand-in: organisation answers from the host's organisation structure (form
 * bos_org_structure: organisation, parent, view, leaf flag, long number; the view's tree type
 * being its functional type).
 */
public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The ids of every organisation in the views of that functional type (e.g. "15"). */
    public static List<Long> getAllOrg(String viewType) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org_structure", "org.id",
                new QFilter[] {new QFilter("view.treetype", "=", viewType)}, "longnumber");
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long id = row.getLong("org.id");
            if (id != 0 && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * The root node of an organisation tree: the organisation of the param's id, else the top of
     * the structure (no parent), with the organisation's name as text and its number as data.
     * Null when there is no such organisation.
     */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        List<QFilter> filters = new ArrayList<>();
        if (param.getId() != 0) {
            filters.add(new QFilter("org.id", "=", param.getId()));
        } else {
            filters.add(new QFilter("parent", "=", null).or(new QFilter("parent", "=", 0L)));
        }
        if (param.getOrgViewType() != null) {
            filters.add(new QFilter("view.treetype", "=", param.getOrgViewType()));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org_structure",
                "org.id,org.number,org.name,longnumber", filters.toArray(new QFilter[0]), "longnumber");
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        TreeNode root = new TreeNode("", String.valueOf(row.getLong("org.id")), row.getString("org.name"),
                row.getString("org.number"));
        root.setLongNumber(row.getString("longnumber"));
        return root;
    }
}
