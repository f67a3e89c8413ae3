package kd.bos.mservice.print;

import kd.bos.print.api.PrintWork;
import kd.bos.print.api.metedata.PrintMetadata;

/**
 * 打印业务服务：按模板ID打印（界面及后台打印任务使用）。服务名 "BosPrintBusinessService"。
 */
public interface BosPrintBusinessService {

    /**
     * 按模板打印：补齐每个打印任务的模板、表单及打印类型后，以调用方给定的任务ID打印。
     *
     * @param taskId 打印任务ID，打印结果记在此ID下
     * @param work   打印作业，任务只需带模板ID（tplId）
     * @return 打印任务ID
     */
    String doPrint(String taskId, PrintWork work);

    /**
     * 读取模板。
     *
     * @param tplId 模板ID
     * @return 模板，不存在时为null
     */
    PrintMetadata getPrintMetadata(String tplId);
}
