package kd.bos.mservice.svc.expt;

import java.util.Optional;

/**
 * 引入引出的设置服务：各表单引出时是否填充上级信息（按引入模板、引出模板、列表分别设置），
 * 列表引出是否带汇总行。没有设置时为空（调用方取各自的默认值）。
 */
public interface IExportService {

    /** 按引入模板引出时，分录各行是否都填上单据头（上级分录）的值 */
    Optional<Boolean> getSettingOfAutoFullSuperInfoAtImportTemplate(String entityNumber);

    /** 按引出模板引出时，分录各行是否都填上单据头（上级分录）的值 */
    Optional<Boolean> getSettingOfAutoFullSuperInfoAtExportTemplate(String entityNumber);

    /** 列表引出时，分录各行是否都填上单据头（上级分录）的值 */
    Optional<Boolean> getSettingOfAutoFullSuperInfoAtList(String entityNumber);

    /** 列表引出时是否在最后写汇总行 */
    boolean getSettingOfExportSummaryLine(String billFormId);
}
