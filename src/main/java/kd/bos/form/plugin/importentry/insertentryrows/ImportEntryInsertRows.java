/*
 * Takes parsed Excel rows from a shared queue and inserts them, in batches, into the entry tables
 * of the top form's data model. insertRows polls the queue until the context reports completion,
 * groups each batch by entry name and passes it to insertWithEntryName. That method checks cell
 * values (checkValues), converts the surviving rows through a per-entry OperateDataConverter
 * (batchInsert), then deletes the rows the converter rejected and updates the per-entry loggers
 * (dealResult). After the last batch, converter errors are written to the loggers and a
 * failed-rows workbook is built from the uploaded file. The logger is then cached on the page and
 * the uploaded file is deleted.
 */
package kd.bos.form.plugin.importentry.insertentryrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.operate.imptapi.EntyRowMatchStyle;
import kd.bos.form.operate.imptapi.OperateDataConverter;
import kd.bos.form.plugin.importentry.resolving.ImportEntryContext;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.form.plugin.importentry.resolving.ImportEntryEntityMapping;
import kd.bos.form.plugin.importentry.strategy.ImportEntryThread;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.compress.utils.Lists;

@SuppressWarnings({ "unchecked" })
public class ImportEntryInsertRows extends ImportEntryThread {
	private static Log log = LogFactory.getLog(ImportEntryInsertRows.class);
	private ImportEntryContext ctx;
	// Row count that triggers a flush before the context is complete, and also the cap for each
	// drainTo call.
	public static final int DEFAULT_BATCH_IMPORT_SIZE = 10000;
	private LinkedBlockingQueue<ImportEntryData> dataQueue;
	private IFormView topView;
	// For each entry name, the [startIndex, endIndex] Excel row ranges of the rows handed to the
	// converter; dealResult removes the failed ranges, so the rest describe successful rows.
	private Map<String, List<int[]>> entryRowStartAndEnd = new HashMap<>();
	// One converter per entry name, reused for every batch of that entry; insertRows reads its
	// error info again after all batches.
	private Map<String, OperateDataConverter> dataConverterMap = new HashMap<>();
	// Access-ordered map that drops its eldest entry once it holds more than 1000, giving a
	// least-recently-used cache of admin-division ids keyed by the full name.
	private Map<String, Object> cachedAdminDivision = new LinkedHashMap<String, Object>(100, 0.75f, true) {
		private static final long serialVersionUID = 1L;
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Object> pEldest) {
			return size() > 1000;
		}

		// Calls get first so that a containsKey check also marks the key as recently used.
		@Override
		public boolean containsKey(Object key) {
			get(key);
			return super.containsKey(key);
		}
	};

	private static final String ROWNUM = "rowNum";
	// Per-row flag: checkValues resets it to true before each row, and any check*Prop failure,
	// including one in a sub-entry row, sets it to false.
	private boolean isValid = true;
	// Cell texts read as true for boolean columns, matched after lower-casing the cell, so "YES"
	// and "Ok" count as true; any other text becomes false.
	private static Set<String> TRUE = new HashSet<>(Arrays.asList(
			ResManager.loadKDString("是", "ImportHelper_0", "bos-import"),
			ResManager.loadKDString("真", "ImportHelper_1", "bos-import"),
			ResManager.loadKDString("勾选", "ImportHelper_2", "bos-import"),
			ResManager.loadKDString("对", "ImportHelper_3", "bos-import"),
			"true",
			"yes",
			"ok"));

	public ImportEntryInsertRows(ImportEntryContext ctx) {
		super("insertEntryRows");
		this.ctx = ctx;
		this.dataQueue = ctx.getDataQueue();
		String topPageId = ctx.getTopPageId();
		// Row edits go through this plugin-free view; insertWithEntryName fires its event through
		// a view from getView instead.
		this.topView = ctx.getView().getViewNoPlugin(topPageId);
	}

	@Override
	public Object call() {
		try {
			// The type is fixed to "insertEntryRows" by the constructor, so this guard only trips
			// if getType reports something else.
			if (!"insertEntryRows".equals(getType())) {
				return null;
			}
			insertRows();
			return null;
		}catch (Exception e){
			log.error(e);
			throw new KDBizException(e.getMessage());
		}
	}

	private void insertRows() {
		try {
			List<ImportEntryData> importEntryDataList = Lists.newArrayList();
			IDataModel dataModel = topView.getModel();
			DynamicObject dataEntity = dataModel.getDataEntity(true);
			// Keeps running while rows are queued, the producer has not signalled completion, or a
			// partial batch is still buffered, so the final short batch is flushed once completion
			// is set.
			while (!dataQueue.isEmpty() || Boolean.FALSE.equals(ctx.getCompleted()) || !importEntryDataList.isEmpty()) {
				ImportEntryData entryData = null;
				// The 3-second timeout makes the loop wake up regularly to recheck completion even
				// when the queue stays empty.
				entryData = dataQueue.poll(3, TimeUnit.SECONDS);
				if (entryData != null && !entryData.isEmpty()) {
					importEntryDataList.add(entryData);
				}
				// drainTo can push the buffer past DEFAULT_BATCH_IMPORT_SIZE, because it adds up
				// to that many rows on top of what is already buffered.
				this.dataQueue.drainTo(importEntryDataList, DEFAULT_BATCH_IMPORT_SIZE);
				// Before completion, rows are buffered until at least 10000 are held; after
				// completion, every pass flushes whatever is buffered.
				if(importEntryDataList.size() < DEFAULT_BATCH_IMPORT_SIZE && !Boolean.TRUE.equals(ctx.getCompleted())){
					continue;
				}
				insertWithEntryName(importEntryDataList.stream().collect(Collectors.groupingBy(ImportEntryData::getEntryName)), dataModel, dataEntity);
				importEntryDataList.clear();
			}

			//导入后处理是否有补传表格行的错误
			for (Map.Entry<String, OperateDataConverter> stringOperateDataConverterEntry : dataConverterMap.entrySet()) {
				String entryName = stringOperateDataConverterEntry.getKey();
				Map<Integer, List<String>> contextErrorInfo = stringOperateDataConverterEntry.getValue().getContextErrorInfo();
				for (Map.Entry<Integer, List<String>> entry : contextErrorInfo.entrySet()) {
					// Trailing full-width punctuation is stripped so that joining the tips with
					// "；" does not leave two punctuation marks in a row.
					List<String> tips = rebuildErrorLogWithoutSymbol(entry.getValue());
					ctx.getImportLoggerMap().get(entryName).log(entry.getKey(), StringUtils.join(tips.toArray(), "；"));
				}
			}

			// Reads the uploaded file, so it must run before the file is deleted below.
			outputFailedData(ctx.getFileUrl(),
					ctx.getImportLoggerMap(),
					ctx.getEntryNameBindSheetNames(),
					ctx.getImportLogger());
			ctx.feedbackProgress("", 0 ,true);
			IPageCache pageCache = topView.getPageCache();
			// Stores the overall logger as JSON under this cache key, so it is available once this
			// thread has finished.
			pageCache.put("Cached_Import_Entry_Logger_DATA", JSON.toJSONString(ctx.getImportLogger()));
			FileService fileService = FileServiceFactory.getAttachmentFileService();
			fileService.delete(ctx.getFileUrl());
		} catch (InterruptedException e) {
			log.error(e);
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			log.error(e);
			// Business exception messages are shown as they are; any other exception is replaced
			// by a generic localized message logged against row 0.
			String importErrMsg = e instanceof KDBizException ? e.getMessage(): ResManager.loadKDString("转换异常，请查日志分析","ImportProgressPlugin_2", "bos-import", new Object[0]);
			ctx.getImportLogger().log(0, importErrMsg);
			ctx.feedbackProgress("", 0, true);
		}
	}

	// Works out which of the recorded ranges failed, removes them from the model and logger
	// counts, then reports progress. It returns early when checkValues left no row in the batch.
	private void dealResult(Map.Entry<String, List<ImportEntryData>> stringListEntry) {
		if(stringListEntry.getValue().isEmpty()){
			return;
		}
		OperateDataConverter dataConverter = dataConverterMap.get(stringListEntry.getKey());
		String entryName = stringListEntry.getKey();
		Map<Integer, List<String>> contextErrorInfo = dataConverter.getContextErrorInfo();
		BidiMap<Integer, Integer> entryRowMappingExcelRows = dataConverter.getEntryRowMappingExcelRows();

		//整行失败的错误行映射出一个行范围，方便正确行的计算
		Set<int[]> errEntrys = new HashSet<>();
		// Each error key is an Excel row number; every recorded range containing it is marked
		// failed, e.g. ranges [2,4], [5,5], [6,8] with an error on row 7 mark [6,8].
		for (Integer integer : contextErrorInfo.keySet()) {
			Set<int[]> collect = entryRowStartAndEnd.get(entryName).stream()
					.filter(arr -> arr[0] <= integer && integer <= arr[1])
					.collect(Collectors.toSet());
			errEntrys.addAll(collect);
		}

		// 除去出错的范围（注意前提是错误行也会导致整行错误，如果错误行不会导致整行错误，还需要另外排除出错的部分）
		entryRowStartAndEnd.get(entryName).removeAll(errEntrys);

		// 记录成功行的范围
		List<int[]> rightEntrys = entryRowStartAndEnd.get(entryName);
		// The remaining list, such as [2,4] and [5,5] in the example above, is passed on as the
		// successful ranges.
		ctx.getImportLoggerMap().get(entryName).setDelRows(rightEntrys);

		int endIndex = stringListEntry.getValue().get(stringListEntry.getValue().size() - 1).getEndIndex();
		// 删除错误行，稍微处理下，将 excel 行号映射到 entry 行号后，按住行号删除
		Set<Integer> needDelEntryRowsSet = errEntrys.stream()
				// errRowStartAndEndArr[0] excel 起始行号
				.map(errRowStartAndEndArr -> errRowStartAndEndArr[0])
				.collect(Collectors.toSet())
				.stream()
				.map(entryRowMappingExcelRows::getKey)
				.collect(Collectors.toSet());
		Integer[] errRows = new Integer[needDelEntryRowsSet.size()];
		needDelEntryRowsSet.toArray(errRows);
		int[] needDelEntryRows = Arrays.stream(errRows).mapToInt(r -> r.intValue()).toArray();
		topView.getModel().deleteEntryRows(entryName, needDelEntryRows);
		// Adds the deleted rows to the failures already counted by checkValues.
		ctx.getImportLoggerMap().get(entryName).setFailed(ctx.getImportLoggerMap().get(entryName).getFailed() + needDelEntryRows.length);
		ctx.feedbackProgress(entryName, endIndex, false);
	}

	private void insertWithEntryName(Map<String, List<ImportEntryData>> importEntryDataWithEntry, IDataModel dataModel,
									 DynamicObject dataEntity) {
		// The before-import event receives the whole grouped batch, so listeners can inspect or
		// change it before any checks run.
		IFormView view = ctx.getView().getView(ctx.getTopPageId());
		ModelEventProxy eventProxy = view.getModel().getService(ModelEventProxy.class);
		eventProxy.fireBeforeImportEntry(new BeforeImportEntryEventArgs(importEntryDataWithEntry, null));
		List<int[]> startEndArr = new ArrayList<>();
		for (Map.Entry<String, List<ImportEntryData>> entryImportEntryDatas : importEntryDataWithEntry.entrySet()) {
			// The total counts every row of the batch, including rows that checkValues is about to
			// reject.
			ctx.getImportLoggerMap().get(entryImportEntryDatas.getKey()).setTotal(ctx.getImportLoggerMap().get(entryImportEntryDatas.getKey()).getTotal() + entryImportEntryDatas.getValue().size());
			// Removes invalid rows from the list in place, so the JSON, the ranges and dealResult
			// below only see rows that passed.
			checkValues(entryImportEntryDatas);
			JSONObject parseJSON = parseEntryJson(entryImportEntryDatas.getKey(),entryImportEntryDatas.getValue());
			batchInsert(entryImportEntryDatas.getKey(),parseJSON, dataModel, dataEntity);

			// entry 对应的 start、end 需要记录到 map 中，用于计算失败的错误数据行
			for (ImportEntryData entryData : entryImportEntryDatas.getValue()) {
				startEndArr.add(new int[]{entryData.getStartIndex(), entryData.getEndIndex()});
			}
			// Ranges from every batch pile up per entry, because the converter's error rows can
			// refer to any batch seen so far.
			entryRowStartAndEnd.computeIfAbsent(entryImportEntryDatas.getKey(), s-> new ArrayList<>()).addAll(startEndArr);
			// 通过 dataConverter 获取错误的 entry 行，并从 dataModel 中删除
			dealResult(entryImportEntryDatas);
			// startEndArr is reused for the next entry name, so it is emptied here after its
			// contents were copied into the map.
			startEndArr.clear();
			dataModel.updateEntryCache(dataModel.getEntryEntity(entryImportEntryDatas.getKey()));
		}
		topView.getModel().clearNoDataRow();
		importEntryDataWithEntry.clear();
	}

	private void outputFailedData(String url,
								  Map<String, ImportLogger> importLoggerMap,
								  BidiMap<String, String> entryNameBindSheetNames,
								  ImportLogger importLogger) {
		FileService service = FileServiceFactory.getAttachmentFileService();
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		// The uploaded workbook is read again, and ImportEntryFailedSheetHandler writes out the
		// failed rows using the loggers and the entry-to-sheet bindings.
		try (InputStream in = fileService.getInputStream(url)) {
			ExcelReader excelReader = new ExcelReader();
			excelReader.read(
					in
					, new ImportEntryFailedSheetHandler(ctx,
							importLoggerMap,
							entryNameBindSheetNames,
							service)
			);
		} catch (Throwable ex) {
			log.error(ex);
			// A system parameter decides whether the full stack trace or only a message goes into
			// the logger at row 0.
			if(SystemParamServiceHelper.isShowStackTrace()){
				importLogger.log(0, ex);
			} else{
				importLogger.log(0,ex instanceof KDBizException ? ex.getMessage() : ResManager.loadKDString("错误文件生成失败，请查日志分析", "BatchImportPlugin_4", "bos-import", new Object[0]));
			}
		}
	}

	/**
	 * 去掉标点符号
	 * @param tips
	 * @return
	 */
	private List<String> rebuildErrorLogWithoutSymbol(List<String> tips) {
		// A null list yields an empty list; blank tips are kept, and a non-blank tip loses at most
		// one trailing character, e.g. "…为空。" ends without the "。".
		tips = Optional.ofNullable(tips).orElseGet(this::getEmptyList)
				.stream().map(x -> {
					if(StringUtils.isBlank(x)){
						return x;
					}
					char lastChar = x.charAt(x.length() - 1);
					if (isChinesePunctuation(lastChar)) {
						x = x.substring(0, x.length() - 1);
					}
					return x;
				})
				.collect(Collectors.toList());
		return tips;
	}

	private List<String> getEmptyList() {
		return new ArrayList<>(0);
	}

	// True for characters in the CJK symbols, full/half-width forms, CJK compatibility forms or
	// vertical forms blocks, such as "。" or "，"; ASCII punctuation is not included.
	public  boolean isChinesePunctuation(char c) {
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		return ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
				|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS
				|| ub == Character.UnicodeBlock.VERTICAL_FORMS;
	}

	// Wraps the batch rows as {entryName: [row, …]}, so the converter sees them as an array under
	// the entry key.
	private JSONObject parseEntryJson(String entryName, List<ImportEntryData> importEntryDataList) {
		JSONObject parseJSON = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		importEntryDataList.forEach(importEntryData -> {
			jsonArray.add(importEntryData.getData());
		});
		parseJSON.put(entryName, jsonArray);
		return parseJSON;
	}

	// The settings are applied again on each batch to the cached converter. Base data is filtered
	// and its primary keys cached before convertComplexProperty writes the rows into dataEntity.
	private void batchInsert(String entryName, JSONObject jsonObject, IDataModel dataModel, DynamicObject dataEntity) {
		OperateDataConverter convert = getDataConverter(dataModel, entryName);
		convert.setCheckImportable(true);
		convert.setDataConvertOrder(Lists.newArrayList());
		convert.setModify(true);
		convert.setEntyRowMatchStyle(EntyRowMatchStyle.OnlyEntry);
		convert.filterBasedatas(jsonObject, dataEntity, 0);
		convert.cacheBasedataPKIds();
		convert.convertComplexProperty(jsonObject, dataEntity, 0);
	}

	private OperateDataConverter getDataConverter(IDataModel model, String entryName) {
		// The model given on the first call for an entry name stays bound to that converter.
		return dataConverterMap.computeIfAbsent(entryName, s -> new OperateDataConverter(model, null, null, null));
	}

	/**
	 * 校验 Excel 单元格值及赋值
	 *
	 * @param entryImportEntryDatas
	 */
	private void checkValues(Map.Entry<String, List<ImportEntryData>> entryImportEntryDatas) {
		List<ImportEntryData> importEntryDatas = entryImportEntryDatas.getValue();
		ImportLogger importLogger = ctx.getImportLoggerMap().get(entryImportEntryDatas.getKey());
		// On removal, i is stepped back so the row that moves into slot i is not skipped.
		for (int i = 0; i < importEntryDatas.size(); i++) {
			ImportEntryData importEntryData = importEntryDatas.get(i);
			isValid = true;
			checkValue(
					importEntryData.getEntryEntityMapping(),
					importEntryData.getData(),
					importLogger,
					cachedAdminDivision,
					new ReferenceInteger(importEntryData.getStartIndex()));
			// A failed row is counted here and never reaches the converter.
			if(!isValid){
				importEntryDatas.remove(i);
				i--;
				// 记录失败数据
				importLogger.setFailed(importLogger.getFailed() + 1);
			}
		}
	}

	/**
	 * 当遍历出错后，记录失败日志，继续迭代
	 *
	 * @param mapping
	 * @param data
	 * @param importLogger
	 * @param cachedAdminDivision
	 * @param index               excel 工作空间中的索引，用于记录日志
	 */
	private void checkValue(ImportEntryEntityMapping mapping,
							JSONObject data,
							ImportLogger importLogger,
							Map<String, Object> cachedAdminDivision,
							ReferenceInteger index) {

		// 遍历 data
		Object val = null;
		for (Map.Entry<String, ImportEntryEntityMapping.ColInfo> col : mapping.getCols().entrySet()) {
			String fieldKey = col.getKey();
			ImportEntryEntityMapping.ColInfo colInfo = col.getValue();
			IDataEntityProperty prop = colInfo.getProperty();
			val = data.get(fieldKey);
			// Cells with no value are left as they are and never fail a check.
			if (val == null) {
				continue;
			}
			// 对行政区域做特殊处理，因为导入模板的转换需要缓存行政id
			if (prop instanceof AdminDivisionProp) {
				checkAdminDivisionProp(data, importLogger, cachedAdminDivision, index, fieldKey, val);
			} else if (prop instanceof ComboProp) { // 赋值用的下拉组合字段
				checkComboProp(data, importLogger, index, fieldKey, prop, val);
			} else if (prop instanceof BooleanProp) {
				// The boolean cell text is replaced in the data by a Boolean before conversion.
				data.put(fieldKey, TRUE.contains(((String) val).toLowerCase()));
			} else if (prop instanceof FlexProp) {
				checkFlexProp(importLogger, index, colInfo, val);
			}
		}
		// 子分录处理
		for (Map.Entry<String, ImportEntryEntityMapping> subMapping : mapping.getSubEntries().entrySet()) {
			JSONArray rows = data.getJSONArray(subMapping.getKey());
			if (rows == null || rows.isEmpty()) {
				continue;
			}
			int size = rows.size();
			for (int i = 0; i < size; i++) {
				JSONObject dataObj = rows.getJSONObject(i);
				// Each sub-entry row is checked with its own "rowNum" as the log index; since
				// isValid is shared, a failed sub-row rejects the whole top-level row.
				Integer rowNum = dataObj.getInteger(ROWNUM);
				checkValue(subMapping.getValue(),
						dataObj,
						importLogger,
						cachedAdminDivision,
						new ReferenceInteger(rowNum));
			}
		}
	}

	/**
	 * 校验辅助属性列值
	 */
	private void checkFlexProp(ImportLogger importLogger, ReferenceInteger index, ImportEntryEntityMapping.ColInfo colInfo, Object val)  {
		if (!(val instanceof Map)) {
			return;
		}
		Map<String, Object> flexItem = (Map<String, Object>) val;
		for (Map.Entry<String, Object> entry : flexItem.entrySet()) {
			Object flexValueObj = entry.getValue();
			if (!(flexValueObj instanceof Map)) {
				continue;
			}
			// An empty map means neither a code nor a name was given for that flex item, so the
			// row is logged as "<column>:"<key>"" and rejected.
			if (((Map<String, Object>) flexValueObj).isEmpty()) {
				// 说明用户在该列存入了错误数据
				String msg = colInfo.getDisplayName() + ":\""+ entry.getKey() + "\"";
				msg = String.format(ResManager.loadKDString("%s的编码或名称至少填一项","ImportHelper_9", "bos-import", new Object[0]),msg);
				importLogger.log(index.getValue(), msg);
				isValid = false;
			}
		}
	}

	private void checkComboProp(JSONObject data, ImportLogger importLogger, ReferenceInteger index, String fieldKey, IDataEntityProperty prop, Object val) {
		List<ValueMapItem> items = ((ComboProp) prop).getComboItems();
		// Without combo items the cell is left untouched and accepted.
		if (items == null || items.isEmpty()) {
			return;
		}
		List<String> cellValueSplit = Arrays.asList(((String) val).split(","));
		List<String> values = new ArrayList<>();
		boolean isMulCombo = prop instanceof MulComboProp;
		// A multi-select combo collects the value of every item whose name appears among the
		// comma-separated parts, in item order: with items A→1, B→2, C→3, the cell "C,A" becomes
		// "1,3". A single combo takes the first exact name match.
		for (ValueMapItem item : items) {
			if (isMulCombo ? cellValueSplit.contains(item.getName().toString())
					: item.getName().toString().equals(val)) {
				values.add(item.getValue());
				if (!isMulCombo) {
					break;
				}
			}
		}
		if (StringUtils.isNotBlank(val) && values.isEmpty()) {
			importLogger.log(index.getValue(), prop.getDisplayName() + ResManager.loadKDString("匹配不到下拉选项：","ImportHelper_8", "bos-import") + val);
			isValid = false;
		}
		// The data is overwritten even on failure, with an empty string when nothing matched.
		data.put(fieldKey, String.join(",",values));
	}

	private void checkAdminDivisionProp(JSONObject data,
										ImportLogger importLogger,
										Map<String, Object> cachedAdminDivision,
										ReferenceInteger index,
										String fieldKey,
										Object val) {
		// Slashes become underscores to form the lookup name, e.g. "A/B/C" is looked up as
		// "A_B_C".
		String fullName = ((String) val).replace('/', '_');
		Object adminId = cachedAdminDivision.get(fullName);
		// A missing or null cached id triggers a fresh lookup, whose result is stored in the
		// cache.
		if (adminId == null) {
			adminId = ORMUtil.getAdminDivisionByName(fullName);
			cachedAdminDivision.put(fullName, adminId);
		}
		// A match replaces the name in the data with the admin-division id; otherwise the row is
		// logged and rejected.
		if (StringUtils.isNotBlank(adminId)) {
			data.put(fieldKey, adminId);
			return;
		}
		importLogger.log(index.getValue(), ResManager.loadKDString("行政区划填写不正确，系统中无法匹配到", "ImportHelper_6", "bos-import", new Object[0])  + val + "，" + ResManager.loadKDString("请修改后重新引入", "ImportHelper_7", "bos-import", new Object[0]));
		isValid = false;
	}
}
