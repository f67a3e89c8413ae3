/*
 * Report data source whose getData returns an empty row list for any source.
 */
package kd.bos.print.service.dataprovider;

import java.util.Collections;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;

/**
 * 报表数据源
 */
public class ReportDataProvider extends BaseDataProvider {

	@Override
	public List<DataRowSet> getData(PrtDataSource prtDataSource) {
		return Collections.EMPTY_LIST;
	}
}
