package kd.bos.mservice.print;

import java.util.List;

/**
 * 打印服务：按打印作业输出文件（pdf/xls）。服务名 "BosPrintService"，由
 * BosPrintServiceHelper 按应用分发调用。
 *
 * @param <T> 打印作业的类型
 */
public interface BosPrintService<T> {

    /**
     * 执行打印。
     *
     * @param taskId 打印任务ID，为空时生成新的任务ID
     * @param work   所需打印数据及打印信息
     * @return 打印任务ID，用它取打印结果
     */
    String doPrint(String taskId, T work);

    /**
     * 预览：执行打印并返回第一个输出文件的路径。
     *
     * @param work 所需打印数据及打印信息
     * @return 第一个输出文件的路径
     */
    String doPreview(T work);

    /**
     * 终止正在执行的打印任务。
     *
     * @param taskId 打印任务ID
     */
    void stopPrint(String taskId);

    /**
     * 设计器公式：type 为 "validateFormula" 时校验公式（通过返回空串），否则计算公式的值。
     *
     * @param formulaData 公式项：文本为公式原文，Map 为字段项
     * @param type        操作类型
     * @return 校验结果或计算结果
     */
    String formulaResolution(List<Object> formulaData, String type);
}
