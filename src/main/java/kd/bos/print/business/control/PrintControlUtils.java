/*
 * Serves the print designer model as a JSON string built from PrintDesignModel.xml and the font
 * records. The string is kept in a local memory cache under one key. getControlModel returns the
 * cached copy unless getModelFromCache rejects it. In that case it rebuilds the model with
 * getModelFromDb and stores it with cacheModel, along with the print languages and the
 * richtext_print value it was built under. A shared counter, visitCache, limits the language check
 * to every fifth cache read. removeCache clears the entry so the next call rebuilds.
 */
package kd.bos.print.business.control;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SystemPropertyUtils;

public class PrintControlUtils {

	private static final Log log = LogFactory.getLog(PrintControlUtils.class);

	// 模型缓存
	private static LocalMemoryCache modelCache;
	private static final String MODEL_CACHE_KEY = "modeKey";
	/**
	 * Incremented on each cache read and reset to 0 after a rebuild or a language check; static,
	 * so all callers share one count.
	 */
	private static int visitCache = 1;

	static {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(432000);
		info.setMaxMemSize(1000);

		// Cache region "PrtDsRegion", group "modelCacheGroup", with the timeout 432000 and maximum
		// memory size 1000 set on info above.
		modelCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("PrtDsRegion", "modelCacheGroup",
				info);
	}

	public static String getControlModel() {
		// 从缓存取模型
		ModelInfo modelInfo = getModelFromCache();
		// 模型
		if (modelInfo == null) {
			// After this reset, the next four cache reads skip the language check and the fifth
			// performs it.
			visitCache = 0; // 记录次数重置
			// 读取模型
			String modelFromDb = getModelFromDb();
			// 将模型缓存
			cacheModel(modelFromDb);
			return modelFromDb;
		} else {
			return modelInfo.getData();
		}
	}

	public static void removeCache() {
		modelCache.remove(new String[] { MODEL_CACHE_KEY });
	}

	private static List<String> getPrintLangs() {
		// 构建语言
		IInteService inteService = ServiceFactory.getService(IInteService.class);
		// Each enabled language's number is collected in the order the service returns them.
		List<EnabledLang> languages = inteService.getLocalLangForPrint("1");
		List<String> langs = new ArrayList<>(languages.size());
		for (EnabledLang lang : languages) {
			langs.add(lang.getNumber());
		}
		return langs;
	}

	/**
	 * 获取模型缓存
	 */
	private static ModelInfo getModelFromCache() {
		// 检查语言变化
		visitCache++;

		Object cached = modelCache.get(MODEL_CACHE_KEY);
		if (cached == null) {
			return null;
		}
		ModelInfo modelInfo = (ModelInfo) cached;

		// 富文本开关变化时，缓存失效
		String enableRich = SystemPropertyUtils.getProptyByTenant("richtext_print", RequestContext.get().getTenantId());
		// Any difference from the value saved at caching time counts as a miss and forces a
		// rebuild for the current setting.
		if (!StringUtils.equals(enableRich, modelInfo.getEnableRich())) {
			return null;
		}

		boolean isChange = false;

		// 每5次访问检查一次打印语言是否变化
		if (visitCache % 5 == 0) {
			visitCache = 0;
			List<String> printLangs = PrintControlUtils.getPrintLangs();
			List<String> cacheLangs = modelInfo.getLangs();
			// Order is ignored: the same size and every current language present in the cached
			// list counts as unchanged.
			if (printLangs.size() != cacheLangs.size()) {
				isChange = true;
			} else {
				for (String lang : printLangs) {
					if (!cacheLangs.contains(lang)) {
						isChange = true;
						break;
					}
				}
			}

		}
		if (isChange) {
			modelInfo = null;
		}
		return modelInfo;
	}

	/**
	 * 缓存模型
	 * 
	 * @param model
	 */
	private static void cacheModel(String model) {
		ModelInfo modelInfo = new ModelInfo();
		modelInfo.setData(model);
		modelInfo.setLangs(getPrintLangs());
		String enableRich = SystemPropertyUtils.getProptyByTenant("richtext_print", RequestContext.get().getTenantId());
		modelInfo.setEnableRich(enableRich);
		// The languages and flag stored here are what getModelFromCache compares against on later
		// reads.
		modelCache.put(MODEL_CACHE_KEY, modelInfo);
	}

	@SuppressWarnings("unchecked")
	public static String getModelFromDb() {
		PrintDesignModelReader reader = new PrintDesignModelReader();
		Map printModel = null;
		try {
			printModel = reader.read();
		} catch (Exception e) {
			log.error(e);
			// Any read failure is logged and surfaced as a business exception with a fixed
			// message.
			throw new KDBizException("模型数据获取失败。");
		}
		List<Map<String, String>> fontNameList = new ArrayList<>(10);// <FontName>
		List<Map<String, String>> fontMappingList = new ArrayList<>(10);// <FontMapping>
		QFilter qFilter = new QFilter("tenantid", "=", RequestContext.get().getTenantId());
		qFilter.or(new QFilter("source", "=", "1"));
		// Rows must belong to the current tenant or have source "1", and must have billstatus "B".
		// Ordering by ordernum and then createtime decides which row wins a name clash below.
		QFilter[] filters = { qFilter, new QFilter("billstatus", "=", "B") };
		DynamicObject[] fonts = BusinessDataServiceHelper.load("bos_prt_font", "number,name,source,alias,rcId", filters,
				"ordernum asc,createtime asc");
		Set<String> fontSet = new HashSet<>();
		Map map;
		for (DynamicObject item : fonts) {
			String fontName = item.getString("name");
			String fontNum = item.getString("number");
			String alias = item.getString("alias");
			String source = item.getString("source");
			// Only the first row for each font name is used; later rows with the same name are
			// ignored.
			if (!fontSet.contains(fontName)) {
				fontSet.add(fontName);
				map = new HashMap<>();
				// Example: alias blank and name "Song" gives Name "Song" and Value "Song"; a
				// non-blank alias replaces only the displayed Name.
				map.put("Name", StringUtils.isNotBlank(alias) ? alias : fontName);
				map.put("Value", fontName);
				map.put("IsCustom", !StringUtils.equals("1", source));
				fontNameList.add(map);
				// 自定义字体需要字体映射
				if (!StringUtils.equals("1", source)) {
					Map mapper = new HashMap<>();
					mapper.put("Name", fontName);
					mapper.put("Code", fontNum);
					fontMappingList.add(mapper);
				}
			}

		}
		List<Map> fontMapping = (List) printModel.get("FontMapping");
		// Appends to the FontMapping list the XML model already holds, so the model must contain
		// that key as a list.
		fontMapping.addAll(fontMappingList);
		String modelStr = JSONObject.toJSONString(printModel);
		// Plain text replacement: the quoted placeholder string in the serialized model becomes
		// the JSON array of font names.
		modelStr = modelStr.replace("\"${{FontName}}\"", SerializeUtils.toJsonString(fontNameList));
		return modelStr;
	}
}
