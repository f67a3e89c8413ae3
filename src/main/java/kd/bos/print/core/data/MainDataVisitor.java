/*
 * Walks the main dataset in batches of primary keys: each init picks the next slice of pkIds, sets
 * it as the query filter and sort order, and reloads the cached rows through the parent visitor.
 * hasNext drives the batching, calling init on first use and again whenever the cursor has passed
 * the current batch while keys remain. In fast run mode the slice comes from QueryPkBatcher, which
 * limits batches by entry row counts computed in setPkIds, so setPkIds must precede iteration.
 */
package kd.bos.print.core.data;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.data.datasource.FormDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.print.core.plugin.event.DataVisitorEvent;

/**
 * 主数据访问
 */
public class MainDataVisitor extends FormDataVisitor {

	private List<Object> pkIds;

	/**
	 * Index of the next key to query; 0 means nothing has been loaded yet, which hasNext uses to
	 * trigger the first init.
	 */
	private int pkIndex = 0;

	private int maxQuerySize = 100;

	private int maxEntrySize = 20000;

	private QueryPkBatcher queryPkBatcher = null;

	public MainDataVisitor(PrtDataSource dataSource) {
		super(dataSource);
		// Fast mode allows larger batches; a plugin may still override this in setPkIds.
		if(ExecuteContext.get().isRunFast()) {
			maxQuerySize = 500;
		}
	}

	public void setPkIds(List<Object> pkIds) {
		this.pkIds = pkIds;
		PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
		if(pluginProxy != null) {
			DataVisitorEvent evt = new DataVisitorEvent();
			pluginProxy.fireBeforeInitDataVisitor(evt);
			// Plugin values replace the defaults, including the fast-mode 500, before the batcher
			// is built with them.
			maxQuerySize = evt.getMaxQuerySize();
			maxEntrySize = evt.getMaxEntrySize();
		}
		queryPkBatcher = new QueryPkBatcher(maxEntrySize);
		queryPkBatcher.doBatchCalculate((MainDataSource) dataSource, pkIds);
	}

	public DataRowSet getDataRow() {
		int size = getRowsCount();
		if(size == 0) {
			return new DataRowSet();
		}
		return this.cacheRows.get(cursor);
	}

	private List<Object> getQueryPks() {
		// 查询所有
		if(Objects.isNull(pkIds) || pkIds.isEmpty()) {
			// An empty or absent key list means query all rows; bumping pkIndex marks the load as
			// done so hasNext does not init again.
			pkIndex++;
			return Collections.emptyList();
		}
		// 运行配置快速模式
		if(ExecuteContext.get().isRunFast()){
			List queryPks = queryPkBatcher.getQueryPks();
			if(queryPks.isEmpty()) {
				// Refills the batcher's pending list from pkIndex up to maxQuerySize keys;
				// getQueryPks may then release fewer if entry counts are too large, and the rest
				// stay pending for the next call.
				for(int curIndex = pkIndex; curIndex < pkIds.size() && (queryPkBatcher.getBatchPks().size()< maxQuerySize);curIndex++) {
					queryPkBatcher.getBatchPks().add(pkIds.get(curIndex));
				}
				queryPks = queryPkBatcher.getQueryPks();
			}
			// pkIndex advances only by the keys actually released, e.g. 500 pending but 120
			// released moves it by 120.
			pkIndex += queryPks.size();
			return queryPks;
		} else {
			List<Object> queryPks = new ArrayList<>();
			// 默认模式
			while (pkIndex < pkIds.size() && (queryPks.size() < maxQuerySize)) {
				queryPks.add(pkIds.get(pkIndex));
				pkIndex++;
			}
			return queryPks;
		}
	}

	@Override
	protected void init() {
		reset();
		List<Object> queryPks = getQueryPks();
		MainDataSource mainDataSource = (MainDataSource)this.getDataSource();
		// 设置本批次主键顺序
		mainDataSource.setSortPKIds(queryPks);

		MainEntityType mainEntityType = mainDataSource.getMainEntityType();
		ISimpleProperty primaryKey = mainEntityType.getPrimaryKey();
		// With no key list the filter is left unset, so the whole dataset is read.
		if (Objects.nonNull(primaryKey) && Objects.nonNull(pkIds) && pkIds.size() > 0) {
			int bdType = primaryKey.getDbType();
			// Keys are parsed to Long so the in-filter matches a BIGINT key column; non-numeric
			// text throws NumberFormatException.
			if(bdType == Types.BIGINT) {
				List list = queryPks.stream().map((p) -> {
					return p instanceof Long ? p : Long.parseLong(String.valueOf(p));
				}).collect(Collectors.toList());

				mainDataSource.setQFilter(new QFilter("id", "in", list));
				// 排序主键与过滤主键同为 Long，取数后才能按传入顺序排列
				mainDataSource.setSortPKIds(list);
			}else {
				mainDataSource.setQFilter(new QFilter("id", "in", queryPks));
			}
		}
		super.init();
	}

	@Override
	public boolean hasNext() {
		if(pkIndex == 0) { // 刚开始初始化查询用
			init();
			return true;
		} else if(cursor < getRows().size()) { // 如果游标在当前访问器数据内，则直接返回
			return true;
		} else {
			// Whole-dataset mode loads once, so once the cursor is past the last cached row
			// iteration ends.
			if(Objects.isNull(pkIds) || pkIds.isEmpty()) {// 无查询ID，则代表查全量
				return false;
			} else if(pkIndex < pkIds.size()){
				init(); // 重新初始化查询数据
				return true;
			}
		}
		return false;
	}


	private EntityType getEntityType(String dsName) {
		FormDataSource formDataSource = (FormDataSource) dataSource;

		Map<String, EntityType> allEntities = formDataSource.getMainEntityType().getAllEntities();
		String dsKey = dsName.substring(dsName.lastIndexOf('.')+1);
		return allEntities.get(dsKey);
	}

}
