/*
 * Builds the tree behind a print-template menu and lists the menu ids to hide for an app. getTree
 * reads every app group from BizAppServiceHelp. Each group becomes a cloud node under an "all"
 * root, with one app node per app entry. It then calls buildPrintEntityNodes, which adds entity
 * forms as children of those app nodes when the form has a print template. The two share the app
 * id list and the id-to-node map that getTree fills first. getHiddenMenusByAppId merges three
 * separate sources of menu ids to hide: portal hidden menus, the product blacklist and menus the
 * current user has no permission for.
 */
package kd.bos.print.business.scheme.dao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.beanutils.MethodUtils;

public class CloudAppMenuDao {
	private static final Log log = LogFactory.getLog(CloudAppMenuDao.class);

	/**
	 * All members are static, so the private constructor only stops instances from being created.
	 */
	private CloudAppMenuDao() {
		// do nothing
	}

	/**
	 * 获取数据结构：树
	 *
	 * @return 返回树
	 */
	public static TreeNode getTree() {
		// 获取所有app的信息同时，转成json
		JSONArray data = BizAppServiceHelp.getAllAppInfo();
		// The locale string is the key looked up in each entry's "name" JSON object; an entry with
		// no value for this key gets an empty label.
		String lang = RequestContext.get().getLang().getLocale().toString();
		// Returns null rather than an empty root when there is no app info, so callers must check
		// for null.
		if (data == null || data.isEmpty()) {
			return null;
		}

		// 父节点id
		String rootTreeId = "rootNode";

		//获取插件所在页面的业务应用菜单信息
		//刚开始有一个全部节点
		TreeNode root = new TreeNode("", rootTreeId, "全部");
		//根节点下面的又节点就是所有的云信息结点
		List<TreeNode> clouds = new ArrayList<>(10);
		// Gathers the ids of all app nodes across every cloud; buildPrintEntityNodes also appends
		// extension app ids to this same list.
		List<String> appIdList = new ArrayList<>(10);
		//所有的结点 做一个map，方便查询
		Map<String, TreeNode> appMap = new HashMap<>(16);
		// Each element is itself an array for one group: one entry flagged iscloud plus the app
		// entries that belong to it.
		for (int i = 0; i < data.size(); i++) {
			JSONArray temp = data.getJSONArray(i);
			if (temp == null || temp.isEmpty()) {
				continue;
			}
			//构建云信息节点
			TreeNode cloud = getCloudNode(temp, rootTreeId, lang);
			// A group with no entry whose iscloud is true is dropped whole, and its apps never
			// reach appMap.
			if (cloud == null) {
				continue;
			}

			//构建云应用信息节点
			List<String> appIds = buildCloudAppNode(cloud, temp, lang, appMap);
			appIdList.addAll(appIds);

			// A cloud is kept when it has at least one app node, even if none of its apps later
			// gets a form.
			if (!CollectionUtils.isEmpty(cloud.getChildren())) {
				clouds.add(cloud);
			}
		}

		//构建应用动态表单
		buildPrintEntityNodes(appIdList, appMap);

		root.setChildren(clouds);

		return root;
	}

	/**
	 * Finds extension apps of the given apps, loads their localized entity forms and keeps those
	 * with a print template. It then hangs each remaining form under its app node, or under the
	 * parent app's node for an extension app.
	 */
	private static void buildPrintEntityNodes(List<String> appIds, Map<String, TreeNode> appMap) {
		//查询子应用
		SqlBuilder extAppSql = new SqlBuilder();
		extAppSql.append("SELECT FID,FPARENTID FROM T_META_BIZAPP WHERE ");
		extAppSql.appendIn(" FPARENTID ", new ArrayList(appIds));
		Map<String, String> ext2Src = new HashMap(16);
		// ext2Src maps an extension app id to its parent id, so that forms of an extension app can
		// be placed under the parent app's node.
		List<String> extAppIds = DB.query(DBRoute.meta, extAppSql, (resultSet) -> {
			List<String> ids = new ArrayList(16);
			while (resultSet.next()) {
				String extId = resultSet.getString("FID");
				String srcId = resultSet.getString("FPARENTID");
				ids.add(extId);
				ext2Src.put(extId, srcId);
			}
			return ids;
		});
		// This changes the caller's list, so getTree's appIdList also ends up holding the
		// extension app ids.
		appIds.addAll(extAppIds);

		SqlBuilder sql = new SqlBuilder();
		sql.append(" SELECT A.FID,A.FNUMBER,A.FBIZAPPID,B.FNAME  FROM T_META_ENTITYDESIGN A  left join T_META_ENTITYDESIGN_L B ON A.FID = B.FID ");
		sql.append("  WHERE ");
		// Forms with no name row for the current locale fail this condition and are left out.
		sql.append(" B.FLOCALEID= ?", RequestContext.get().getLang().getLocale().toString());
		sql.append(" and ");
		sql.appendIn("FBIZAPPID ", new ArrayList(appIds));
		// Creation-date order sets the order of the children under each app, and which row of a
		// repeated form is kept.
		sql.append(" ORDER BY A.FCREATEDATE ASC ");

		DataSet dataSet = DB.queryDataSet(CloudAppMenuDao.class.getName(), DBRoute.meta, sql);


		sql = new SqlBuilder();
		sql.append("select FBILLFORMID from t_bas_printtplinfo ");

		// The template table sits on a separate route, so the match is done in memory with a
		// DataSet join, not in SQL.
		DataSet tplDataSet = DB.queryDataSet(CloudAppMenuDao.class.getName(), DBRoute.basedata, sql);
		// The inner join keeps only forms whose number has at least one row in t_bas_printtplinfo.
		// A form with several template rows yields one row per template; it gets one node only.
		DataSet formDataSet = dataSet;
		dataSet = dataSet.join(tplDataSet, JoinType.INNER).on("FNUMBER", "FBILLFORMID")
				.select(new String[]{"FID", "FNUMBER", "FBIZAPPID", "FNAME"}).finish();

		Set<String> menuIds = new HashSet<>(16);
		try {
			// With no matching forms, the app nodes keep their empty child lists; the finally
			// block still closes all three sets.
			if (dataSet == null || dataSet.isEmpty()) {
				return;
			}
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String id = row.getString("FID");
				String appId = row.getString("FBIZAPPID");
				String formId = row.getString("FNUMBER");
				String number = row.getString("FNUMBER");
				String name = row.getString("FNAME");
				TreeNode appNode;
				// Example: a form whose FBIZAPPID is extension app E with parent P is not found in
				// appMap directly, so ext2Src gives P and the form goes under P's node.
				if ((appNode = appMap.get(appId)) == null) {
					String srcId = ext2Src.get(appId);
					appNode = appMap.get(srcId);
				}
				// Rows with a blank id or number are skipped, and so are rows whose app resolves to no
				// node, directly or through its source app, and repeats of a form already added.
				if (!StringUtils.isNotBlank(id) || !StringUtils.isNotBlank(formId) || !StringUtils.isNotBlank(number) || !formId.equals(number) || appNode == null || !menuIds.add(id)) {
					continue;
				}
				// The menu node points back to its app node's id and is tagged "menu", as app and
				// cloud nodes are tagged "app" and "cloud".
				TreeNode menuNode = new TreeNode(appNode.getId(), id, "");
				menuNode.setData("menu");
				menuNode.setText(name);
				appNode.getChildren().add(menuNode);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
			formDataSet.close();
			tplDataSet.close();
		}

	}

	/**
	 * 获取应用下的菜单
	 */
	private static void buildMenuNodes(List<String> appIds, Map<String, TreeNode> appMap) {
		SqlBuilder sql = new SqlBuilder();
		sql.append(" SELECT A.FID,A.FAPPID,A.FSEQ,A.FFORMID,A.FPARAMTYPE,A.FPARAMS,A.FOPENTYPE,A.FPERMISSION,A.FPARENTID,A.FNAVIVECTOR,A.FSHORTCUTICON,A.FDATA,C.FNUMBER FROM T_META_MENURUNTIME A left join T_META_FORMDESIGN B ON A.FFORMID = B.FNUMBER left join T_META_ENTITYDESIGN C ON B.FENTITYID = C.FID ");
		sql.append("  WHERE ");
		sql.appendIn("FAPPID ", new ArrayList(appIds));
		sql.append(" ORDER BY FCREATEDATA ASC ");

		DataSet dataSet = DB.queryDataSet(CloudAppMenuDao.class.getName(), DBRoute.meta, sql);
		if (dataSet == null || dataSet.isEmpty()) {
			return;
		}

		List<String> menuIds = new ArrayList(10);
		Map<String, TreeNode> menuMap = new HashMap(16);

		while (dataSet.hasNext()) {
			Row row = dataSet.next();

			String id = row.getString("FID");
			String appId = row.getString("FAPPID");
			String formId = row.getString("FFORMID");
			String number = row.getString("FNUMBER");

			TreeNode appNode = appMap.get(appId);

			if (!StringUtils.isNotBlank(id) || !StringUtils.isNotBlank(formId) || !StringUtils.isNotBlank(number) || !formId.equals(number)) {
				continue;
			}
			menuIds.add(id);

			TreeNode menuNode = new TreeNode(appNode.getId(), id, "");
			menuNode.setData("menu");
			menuMap.put(id, menuNode);

			appNode.getChildren().add(menuNode);
		}

		SqlBuilder selectSql = new SqlBuilder();
		selectSql.append("SELECT FID,FNAME FROM T_META_FORMDESIGN_L ");
		selectSql.append(" WHERE ");
		selectSql.appendIn("FID ", new ArrayList(menuIds));
		selectSql.append(" AND FLOCALEID=?", new SqlParameter("FLOCALEID", Types.VARCHAR, RequestContext.get().getLang().getLocale().toString()));

		DataSet nameDataSet = DB.queryDataSet(CloudAppMenuDao.class.getName(), DBRoute.meta, selectSql);
		if (nameDataSet == null || nameDataSet.isEmpty()) {
			return;
		}

		while (nameDataSet.hasNext()) {
			Row temp = nameDataSet.next();
			String id = temp.getString("FID");
			String name = temp.getString("FNAME");
			if (!StringUtils.isNotBlank(name)) {
				continue;
			}
			menuMap.get(id).setText(name);
		}

	}

	/**
	 * 根据AppId获取云应用下的黑名单菜单，暂时弃用
	 */
	public static List<String> getBlackListByAppId(String appId) {
		return Collections.EMPTY_LIST;
	}

	/**
	 * The three sources are appended in order: hidden menus, then blacklist, then no-permission
	 * menus. Duplicates are not removed, so an id can appear more than once.
	 */
	public static List<String> getHiddenMenusByAppId(String appId) {
		List<String> hiddenMenus = new ArrayList();
		//隐藏菜单
		List<String> hideMenus = getHideMenus();
		if (!CollectionUtils.isEmpty(hideMenus)) {
			hiddenMenus.addAll(hideMenus);
		}
		ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
		//黑名单菜单
		List<String> blackMenus = service.getAppMenuBlackList(appId);
		if (!CollectionUtils.isEmpty(blackMenus)) {
			hiddenMenus.addAll(blackMenus);
		}
		//功能中心没权限的隐藏菜单
		List<String> noPermMenuIds = new ArrayList();
		// The current user id must parse as a long, or NumberFormatException is thrown.
		noPermMenuIds.addAll(PermissionServiceHelper.getAllNoPermMenuIdsByAppId(Long.parseLong(RequestContext.get().getUserId()), appId));
		if (!CollectionUtils.isEmpty(noPermMenuIds)) {
			hiddenMenus.addAll(noPermMenuIds);
		}
		return hiddenMenus;
	}

	/**
	 * Loads the portal class by name at runtime and calls its getHideMenus on a new instance. Any
	 * failure, such as a missing class, is logged and gives an empty list, so this source adds
	 * nothing.
	 */
	private static List<String> getHideMenus() {
		String className = "kd.bos.portal.pluginnew.CardUtils";
		try {
			Class<?> factory = TypesContainer.getOrRegister(className);
			return (List) MethodUtils.invokeMethod(factory.newInstance(), "getHideMenus", null);
		} catch (Exception e) {
			log.error("反射调用门户getHideMenus方法出现异常", e);
			return Collections.emptyList();
		}
	}

	private static JSONArray getUserPermApp(JSONArray apps) {
		String className = "kd.bos.portal.util.PortalUsableFuncUtil";

		try {
			Class<?> factory = TypesContainer.getOrRegister(className);
			Object[] params = new Object[]{apps, Long.parseLong(RequestContext.get().getUserId())};
			Constructor<?> constructor = factory.getDeclaredConstructor(Log.class);
			ReflectionUtils.makeAccessible(constructor);
			return (JSONArray) MethodUtils.invokeMethod(constructor.newInstance(log), "getAppsAfterFilter", params);
		} catch (Exception e) {
			log.error("反射调用门户getAppsAfterFilter方法出现异常", e);
			return apps;
		}
	}

	/**
	 * 构建云下的应用节点
	 *
	 * @param cloud  云节点
	 * @param temp   包含的app json
	 * @param appMap 保存所有APP 到缓存中
	 * @return 应用id列表
	 */
	private static List<String> buildCloudAppNode(TreeNode cloud, JSONArray temp, String lang, Map<String, TreeNode> appMap) {
		List<String> appIds = new ArrayList(10);
		for (int i = 0; i < temp.size(); i++) {
			JSONObject obj = temp.getJSONObject(i);
			// Any entry that has the iscloud key is skipped, even when it is false, while
			// getCloudNode takes an entry as the cloud only when iscloud is true.
			if (obj == null || obj.isEmpty() || obj.containsKey("iscloud")) {
				continue;
			}
			String id = obj.getString("id");
			// The node's parent id comes from the entry's own cloudid field, not from the cloud
			// node it is added under.
			String parentId = obj.getString("cloudid");
			String number = obj.getString("number");
			JSONObject name = obj.getJSONObject("name");
			String text = "";
			if (name != null && name.containsKey(lang)) {
				text = name.getString(lang);
			}

			appIds.add(id);
			TreeNode app = new TreeNode(parentId, id, text);
			app.setData("app");
			// Each app node gets its own mutable child list, which buildPrintEntityNodes later
			// adds form nodes to.
			app.setChildren(new ArrayList());

			appMap.put(id, app);
			cloud.getChildren().add(app);
		}
		return appIds;
	}

	/**
	 * 获取 分组节点
	 */
	private static TreeNode getCloudNode(JSONArray temp, String rootTreeId, String lang) {

		TreeNode cloud = null;
		// Stops at the first entry whose iscloud is true; if no entry has it, null is returned and
		// getTree skips the group.
		for (int j = 0; j < temp.size(); j++) {
			JSONObject obj = temp.getJSONObject(j);
			if (obj == null || obj.isEmpty()) {
				continue;
			}

			Boolean isCloud = obj.getBoolean("iscloud");
			if (isCloud != null && isCloud.booleanValue()) {
				String cloudId = obj.getString("id");
				JSONObject name = obj.getJSONObject("name");
				String text = "";
				if (name != null && name.containsKey(lang)) {
					text = name.getString(lang);
				}
				cloud = new TreeNode(rootTreeId, cloudId, text);
				cloud.setData("cloud");
				cloud.setChildren(new ArrayList(10));
				break;
			}
		}
		return cloud;
	}

}
