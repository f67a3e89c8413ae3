/*
 * Gathers the fields a plugin marks for masking, each with an optional regex rule, plus a masking
 * function that callers can swap. The map keeps insertion order, and adding a field again replaces
 * its rule.
 */
package kd.bos.entity.plugin.args;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 脱敏事件参数：插件登记要脱敏的字段，可给字段一条替换规则（正则与替换串），
 * 规则不适用时用脱敏函数处理（默认每个字符换成 *）。
 */
public class SensitiveArgs {

    private final Object source;

    /**
     * A field added without a rule maps to null, so containsKey, not get, decides whether it is
     * registered.
     */
    private final Map<String, SensitiveRule> fields = new LinkedHashMap<>();

    /**
     * Default mask: replaceAll with "." turns each character except line terminators into "*", so
     * "abc" becomes "***"; null stays null.
     */
    private DesensitiveFun desensitiveFun = (field, value) -> value == null ? null : value.replaceAll(".", "*");

    public SensitiveArgs(Object source) {
        this.source = source;
    }

    /**
     * 事件源（打印或导出任务）
     */
    public Object getSource() {
        return source;
    }

    /**
     * 登记脱敏字段，用脱敏函数处理
     */
    public void addSensitiveField(String field) {
        fields.put(field, null);
    }

    /**
     * 登记脱敏字段及其替换规则：值整个匹配 regex 时按 replacement 替换
     */
    public void addSensitiveField(String field, String regex, String replacement) {
        fields.put(field, new SensitiveRule(regex, replacement));
    }

    /**
     * 字段是否要脱敏
     */
    public boolean contain(String field) {
        // A null field returns false even if one was registered.
        return field != null && fields.containsKey(field);
    }

    /**
     * 字段的替换规则，未给规则时为空
     */
    public SensitiveRule getRule(String field) {
        // Null both for unregistered fields and for fields added without a rule.
        return fields.get(field);
    }

    public DesensitiveFun getDesensitiveFun() {
        return desensitiveFun;
    }

    public void setDesensitiveFun(DesensitiveFun desensitiveFun) {
        this.desensitiveFun = desensitiveFun;
    }

    /**
     * 替换规则
     */
    public static class SensitiveRule {

        public final String regex;

        public final String replacement;

        public SensitiveRule(String regex, String replacement) {
            this.regex = regex;
            this.replacement = replacement;
        }
    }

    /**
     * 脱敏函数
     */
    @FunctionalInterface
    public interface DesensitiveFun {

        /**
         * @param field 字段
         * @param value 原值文本
         * @return 脱敏后的文本
         */
        String handle(String field, String value);
    }
}
