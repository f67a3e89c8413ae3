package kd.bos.print.core.service;

import java.util.List;

/**
 * 公式服务API
 */
public interface IFormulaService {

    /**
     * 计算公式
     *
     * @param expression 公式项：文本为公式原文，Map 为字段项(value 为取到的字段值)
     * @return 计算结果文本
     */
    String parseExp(List<Object> expression);
}
