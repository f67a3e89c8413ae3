package kd.bos.print.core.service;

/**
 * 字体服务API
 */
public interface IFontService {

    /**
     * 设置默认字体
     *
     * @param font 默认字体
     */
    void setDefaultFont(PrtFont font);

    /**
     * 获取默认字体，用于没有指定字体的文字
     *
     * @return 默认字体
     */
    PrtFont getDefaultFont();
}
