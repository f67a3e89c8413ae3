/*
 * Implements the form-designer hooks for print templates: the edit-permission check, post-save and
 * post-create bookkeeping, and sample preview and copy, both delegated to PrintServiceHelper.
 * afterSave stamps the modifier in t_bas_printtplinfo and creates a bos_print_meta row when none
 * exists for the id. It then rewrites the localized name row for the current language and evicts
 * the cached entity. afterCreateTpl writes a bos_print_meta row in its own transaction after a
 * successful creation. isCanEditTpl relies on checkPrintTemplateCanSave, which allows editing
 * unless a tenant property enables org control and the template's creating org lies outside the
 * user's permitted orgs.
 */
package kd.bos.designer;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.service.IFormDesignService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.template.orgctrl.utils.CtrlStrategy;

public class PrintDesignerService implements IFormDesignService {

	private Log log = LogFactory.getLog(getClass());

	/**
	 * 当前模版数据是否可编辑
	 * 
	 * @param tplId 模版id
	 * @return 返回当前模版可编辑状态,true-可编辑、false-不可编辑
	 */
	@Override
	public boolean isCanEditTpl(String tplId) {
		return this.checkPrintTemplateCanSave(tplId);
	}

	// 打印模版设计保存后操作
	@Override
	public void afterSave(Map<String, Object> content) {
		// A missing id becomes the string "null" through String.valueOf.
		String tplId = String.valueOf(content.get("id"));
		// The modifier stamp runs on every save, before the existence check and before any early
		// return.
		this.updateManagetpl(tplId);

		// Existence is checked by primary key, so a row is created only once per template id.
		boolean isExists = QueryServiceHelper.exists("bos_print_meta", tplId);
		if (!isExists) {
			QFilter qFilter = new QFilter("id", "=", tplId);
			// The form metadata row shares the template id; its basedatafield reference supplies
			// the bound form number used as formid.
			DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta",
					"id,number,name,bizappid,basedatafield,modifierid", new QFilter[] { qFilter });
			DynamicObject metaObj = BusinessDataServiceHelper.newDynamicObject("bos_print_meta");
			String number = (String) formMeta.get("number");
			metaObj.set("id", tplId);
			metaObj.set("masterid", tplId);
			metaObj.set("number", number);
			metaObj.set("name", formMeta.get("name"));
			DynamicObject basedatafield = formMeta.getDynamicObject("basedatafield");
			metaObj.set("formid", basedatafield.get("number"));
			// Creator and modifier both take the form's stored modifier, not the current user.
			metaObj.set("creator", formMeta.get("modifierid"));
			metaObj.set("modifier", formMeta.get("modifierid"));
			// These fixed values match the row afterCreateTpl writes, except that org is set here
			// from the request context.
			metaObj.set("type", "A");
			metaObj.set("bizappid", formMeta.get("bizappid"));
			metaObj.set("createtime", new Date());
			metaObj.set("modifytime", new Date());
			metaObj.set("org", RequestContext.get().getOrgId());
			metaObj.set("status", "B");
			metaObj.set("enable", "1");
			metaObj.set("version", "1");
			SaveServiceHelper.save(new DynamicObject[] { metaObj });
		}

		// A missing, empty or whitespace caption skips the name write.
		String name = content.get("caption") == null ? null : String.valueOf(content.get("caption"));
		if (StringUtils.isBlank(name)) {
			return;
		}

		// 写入国际化数据
		String curLang = String.valueOf(content.get("language"));
		// Delete-then-insert leaves one name row per template and locale, so a repeated save
		// replaces the name instead of duplicating it.
		String sql = "delete from %s where fid=? and flocaleid=? ";
		sql = String.format(sql, "t_svc_printmeta_L");
		SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter("fid", Types.VARCHAR, tplId);
		params[1] = new SqlParameter("flocaleid", Types.VARCHAR, curLang);
		DB.execute(DBRoute.basedata, sql, params);

		sql = "insert %s (fid,fpkid,fname,flocaleid) values(?,?,?,?)";
		sql = String.format(sql, "t_svc_printmeta_L");
		params = new SqlParameter[4];
		params[0] = new SqlParameter("fid", Types.VARCHAR, tplId);
		// Each insert gets a freshly generated string key for fpkid.
		params[1] = new SqlParameter("fpkid", Types.VARCHAR, DB.genStringId("t_svc_printmeta_L"));
		params[2] = new SqlParameter("fname", Types.VARCHAR, name);
		params[3] = new SqlParameter("flocaleid", Types.VARCHAR, curLang);
		DB.execute(DBRoute.basedata, sql, params);

		// The cache entry is evicted after the direct SQL writes so that the next entity read
		// loads the new name.
		DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_svc_printmeta");
		cacheManager.removeByPrimaryKey(new Object[] { tplId });
	}

	// 点击“预览”按钮时生成示例pdf的地址
	@Override
	public String preview(String pageId, String formId, String templateFormId) {
		return PrintServiceHelper.createSamplePdfUrl(pageId, formId, templateFormId);
	}

	// 拷贝打印模版元数据
	@Override
	public Map<String, Object> copyPrintMetadata(Map<String, Object> params) {
		// Each value is cast to String, so a non-String param throws ClassCastException.
		String bizFormId = (String) params.get("bizFormId");
		String bizAppId = (String) params.get("bizAppId");
		String bizUnitId = (String) params.get("bizUnitId");
		String formNumber = (String) params.get("formNumber");
		String tplName = (String) params.get("tplName");

		return PrintServiceHelper.copyPrintMetadata(bizFormId, bizAppId, bizUnitId, formNumber,
				new LocaleString(tplName));
	}

	// 是否关闭旧打印
	@Override
	public boolean isOldPrintClose() {
		return ConfigConstUtil.isOldPrintClose();
	}

	// 模板创建后将模板信息存入 bos_print_meta
	@Override
	public void afterCreateTpl(Map<String, Object> params) {
		Object success = params.get("success");
		// Only a Boolean true proceeds; a missing flag or the string "true" does nothing.
		if ((success instanceof Boolean) && ((Boolean) success).booleanValue()) {
			// requiresNew runs the write in its own transaction; any failure is logged at info
			// level and swallowed, so the caller never sees it.
			try (TXHandle h = TX.requiresNew();) {
				String tplId = (String) params.get("formid");
				PrintMetadata formMeta = (PrintMetadata) MetadataDao.readMeta(tplId, MetaCategory.Form);
				DynamicObject metaObj = BusinessDataServiceHelper.newDynamicObject("bos_print_meta");
				String tplNum = formMeta.getKey();
				// number已存在时追加后缀,保证number唯一
				boolean isExist = QueryServiceHelper.exists("bos_print_meta",
						new QFilter[] { new QFilter("number", "=", tplNum) });
				if (isExist) {
					// For example, if key sale_tpl is already taken, the row is stored as
					// sale_tpl(old).
					tplNum = tplNum + "(old)";
				}
				String creator = RequestContext.get().getUserId();
				metaObj.set("id", tplId);
				metaObj.set("masterid", tplId);
				metaObj.set("number", tplNum);
				metaObj.set("name", formMeta.getName());
				// formid stores the bound entity's number, looked up from its entity id.
				metaObj.set("formid", MetadataDao.getNumberById(formMeta.getEntityId()));
				metaObj.set("creator", creator);
				metaObj.set("modifier", creator);
				metaObj.set("type", "A");
				metaObj.set("bizappid", formMeta.getBizappId());
				metaObj.set("createtime", new Date());
				metaObj.set("modifytime", new Date());
				metaObj.set("status", "B");
				metaObj.set("enable", "1");
				metaObj.set("version", "1");
				SaveServiceHelper.save(new DynamicObject[] { metaObj });
			} catch (Exception e) {
				log.info("往bos_print_meta写入数据失败:", e);
			}
		}
	}

	// 更新模板修改操作人和修改时间
	private void updateManagetpl(String printMetaId) {
		// The current user id, which is written to fmodifierid as BIGINT.
		String modifierId = RequestContext.get().getUserId();
		// Every info row with this template id gets the new modify time and modifier.
		String updateSql = "update %s set  fmodifytime = ?,fmodifierid= ? where fprinttplid = ?";
		SqlParameter[] params = new SqlParameter[3];
		params[0] = new SqlParameter("fmodifytime", java.sql.Types.DATE, new Date());
		params[1] = new SqlParameter("fmodifierid", java.sql.Types.BIGINT, modifierId);
		params[2] = new SqlParameter("fprinttplid", java.sql.Types.VARCHAR, printMetaId);
		updateSql = String.format(updateSql, "t_bas_printtplinfo");
		DB.execute(DBRoute.basedata, updateSql, params);
	}

	/**
	 * 校验当前模板数据是否能够编辑
	 * 
	 * @param tplId 模版id
	 * @return true => 可编辑，false => 不可编辑
	 */
	private boolean checkPrintTemplateCanSave(String tplId) {
		try {
			// The switch is a JVM system property keyed per tenant, for example tenant t1 reads
			// t1_printtpl.org.enable; an absent property means off, so everything is editable.
			boolean sysEnable = Boolean.parseBoolean(
					System.getProperty(RequestContext.get().getTenantId() + "_printtpl.org.enable", "false"));
			if (!sysEnable) { // 系统参数关闭时可编辑
				return true;
			}

			if (!StringUtils.isNotBlank(tplId)) {
				return true; // 模版id为空时可直接保存
			}

			String selectSql = "select fcreateorg,fctrlstrategy from t_bas_printtplinfo where fprinttplid =?";
			List<SqlParameter> params = new ArrayList<>(10);
			params.add(new SqlParameter("fprinttplid", Types.VARCHAR, tplId));
			Map<String, Object> data = DB.query(DBRoute.basedata, selectSql, params.toArray(new SqlParameter[0]),
					new ResultSetHandler<Map<String, Object>>() {
						@Override
						public Map<String, Object> handle(ResultSet resultSet) throws Exception {
							// Only the first row is read; wasNull separates a NULL creating org
							// from an org id of 0.
							if (resultSet.next()) {
								long createOrg = resultSet.getLong("fcreateorg");
								boolean createOrgNull = resultSet.wasNull();
								String ctrlStrategy = resultSet.getString("fctrlstrategy");
								Map<String, Object> result = new HashMap<>(4);
								result.put("createOrg", createOrgNull ? null : createOrg);
								result.put("ctrlStrategy", ctrlStrategy);
								return result;
							}
							return Collections.emptyMap();
						}
					});

			// A template with no info row is treated as editable.
			if (data.isEmpty()) {
				return true; // 若根据模版id查询不到该模板,则视为可保存.
			}

			long userId = RequestContext.get().getCurrUserId();
			HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(userId);
			List<Long> orgIds = null;
			if (result != null) {
				// 根据当前用户获取所有业务单元权限域
				if (result.hasAllOrgPerm()) {
					// Users with all-org permission are checked against the full org list returned
					// by getAllOrg.
					orgIds = OrgUnitServiceHelper.getAllOrg("15");
				} else {
					orgIds = result.getHasPermOrgs();
				}
			}

			// When no permitted orgs are found, the current request org is the only one allowed.
			if (orgIds == null || orgIds.isEmpty()) {
				// 拿不到组织时使用当前用户组织
				orgIds = new ArrayList<>(10);
				orgIds.add(RequestContext.get().getOrgId());
			}

			// A NULL strategy makes toString throw, and the catch then reports the template as not
			// editable.
			String ctrlStrategy = data.get("ctrlStrategy").toString();
			if (CtrlStrategy.GLOBAL.getValue().equals(ctrlStrategy)) {
				return true; // 不管控可编辑
			}

			Object org = data.get("createOrg");
			// A template without a creating org is editable by anyone.
			if (org == null) {
				return true; // 没有创建组织时可编辑
			}
			long createOrg = Long.parseLong(org.toString());
			// For example, creating org 100 with permitted orgs [100, 200] is editable, but with
			// [200] it is not; the long is boxed to Long for contains.
			return orgIds.contains(createOrg);

		} catch (Exception e) {
			// Any failure, including a missing request context or a query error, is logged and the
			// template is reported as not editable.
			log.error("旧打印设计器中判断模板是否可编辑出现异常", e);
			// 出现异常时默认不可编辑
			return false;
		}
	}
}
