/*
 * Evaluates a template formula by passing its item list to a new FormulaParseValue on each call
 * and returning that parser's text result.
 */
package kd.bos.print.service.provider;

import java.util.List;

import kd.bos.print.core.service.IFormulaService;
import kd.bos.print.service.formula.FormulaParseValue;

/**
 * 公式服务：计算模板中的公式。
 */
public class FormulaServiceProvider implements IFormulaService {

    /**
     * 每次计算用新的解析器：解析器的变量上下文不会清空，共用会让上一个公式的变量留到下一个公式。
     */
    @Override
    public String parseExp(List<Object> expression) {
        return new FormulaParseValue().parseExp(expression);
    }
}
