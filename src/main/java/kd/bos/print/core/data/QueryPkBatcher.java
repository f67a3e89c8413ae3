/*
 * Counts the entry rows of each main key in fast run mode, then hands out keys in batches whose
 * summed entry count stays within a limit. doBatchCalculate fills pkMap with one count per key
 * from a query on each direct entry table; the caller adds candidate keys to batchPks, and
 * getQueryPks removes and returns them in order until the next key would exceed the limit.
 */
package kd.bos.print.core.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.exception.PrintException;

/**
 * 分批pk查询时,对主表pk进行分录计算以达到查询数量控制
 */
public class QueryPkBatcher {

	private static Log log = LogFactory.getLog(QueryPkBatcher.class);

	private List batchPks = new ArrayList();

	private int maxBatchEntrySize = 100000;

	private int maxSingleEntrySize;

	/**
	 * Entry row count per main key, summed over all direct entry tables; keys with no entries are
	 * absent and count as 0.
	 */
	private Map<Object, Integer> pkMap = new HashMap<>();


	private void reset() {
		batchPks.clear();
		pkMap.clear();
	}


	public QueryPkBatcher(int maxSingleEntrySize) {
		this.maxSingleEntrySize = maxSingleEntrySize;
	}

	public void doBatchCalculate(MainDataSource mainDataSource, List pkIds) {
		if(!ExecuteContext.get().isRunFast()) {
			return;
		}
		reset();
		List<PrtDataSource> childrenDs = mainDataSource.getChildrenDs();
		for (PrtDataSource childDs : childrenDs) {
			EntityType entityType = getEntityType(mainDataSource, childDs.getDsName());
			// Sub-entries are skipped, so only first-level entry rows count toward the limits.
			if(entityType instanceof EntryType && !(entityType instanceof SubEntryType)) {
				collectionPks((EntryType)entityType, pkIds);
			}
		}
	}


	public List getQueryPks() {
		if(batchPks.isEmpty()) {
			return Collections.emptyList();
		}

		List usePks = new ArrayList();
		int count = 0;
		Iterator iterator = batchPks.iterator();
		while (iterator.hasNext()) {
			Object pk = iterator.next();
			Integer pkCount = pkMap.get(pk);
			if(pkCount == null) {
				pkCount = 0;
			}
			count += pkCount;
			// One key above the per-key limit aborts printing with an exception, even before the
			// batch limit is checked.
			if(pkCount > maxSingleEntrySize) {
				throw new PrintException("-1","单张分录数据过大。暂不支持打印。请适当调整分录大小");
			}
			// Example: with counts 60000 and 50000 the first key is released, the second pushes
			// the total to 110000 and stays in batchPks for the next call; if even the first key
			// exceeds the total, the result is empty.
			if(count > maxBatchEntrySize) {
				log.info(String.format("分录总数太大(%s)，将减小批次，本次执行%s张单，共计分录%s条", count, usePks.size(), count - pkCount));
				break;
			}
			usePks.add(pk);
			pkMap.remove(pk);
			iterator.remove();
		}
		return usePks;
	}

	private void collectionPks(EntryType entryType,List pks) {
		// 无主键时查全量，不计分录数
		if(entryType instanceof SubEntryType || pks == null || pks.isEmpty()) {
			return;
		}
		String entityPk = entryType.getParent().getPrimaryKey().getAlias();
		String countSql = "select %s from %s where %s in (%s)";
		// 主键值以参数传入
		Object[] params = pks.toArray();
		String placeholders = String.join(",", Collections.nCopies(params.length, "?"));
		countSql = String.format(countSql, entityPk, entryType.getAlias(),entityPk, placeholders);
		DB.query(
				DBRoute.of(entryType.getDBRouteKey()),
				countSql,
				params,
				rSet -> {
					while(rSet.next()) {
						Object key = rSet.getObject(1);
						Integer count = pkMap.get(key);
						if(count == null) {
							count = 1;
						} else {
							count ++;
						}
						pkMap.put(key, count);
					}
					return null;
				}

		);
	}

	private EntityType getEntityType(MainDataSource mainDataSource, String dsName) {

		Map<String, EntityType> allEntities = mainDataSource.getMainEntityType().getAllEntities();
		String dsKey = dsName.substring(dsName.lastIndexOf('.')+1);
		return allEntities.get(dsKey);
	}

	public List getBatchPks() {
		return batchPks;
	}

}
