package kd.bos.print.business.metedata.transformer;

import kd.bos.print.business.metedata.bean.MetaUpdateResult;

/**
 * 模板转换：把来源模板转换到目标模板（就地填充目标），返回转换结果。
 *
 * @param <S> 来源模板
 * @param <T> 目标模板
 */
public abstract class Transformer<S, T> {

    /**
     * @param newTplId 新模板的ID
     * @param source   来源模板
     * @param result   目标模板，转换时填充
     * @return 转换结果（兼容度、差异说明、升级报告）
     */
    public abstract MetaUpdateResult transform(String newTplId, S source, T result);
}
