package kd.bos.print.business.metedata.service;

/**
 * 设计模板的存取。
 *
 * @param <T> 模板的元数据类型
 */
public abstract class AbstractTplService<T> {

    /**
     * 保存模板并启用：模板存在时替换，并登记为可用的模板。
     */
    public abstract void saveWithEnable(T meta);
}
