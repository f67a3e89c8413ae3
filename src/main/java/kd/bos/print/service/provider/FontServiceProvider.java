/*
 * Keeps one default font per instance. setDefaultFont overwrites it, and getDefaultFont returns
 * the last value set, or null before any set.
 */
package kd.bos.print.service.provider;

import kd.bos.print.core.service.IFontService;
import kd.bos.print.core.service.PrtFont;

/**
 * 字体服务：保存一次打印所用的默认字体。
 */
public class FontServiceProvider implements IFontService {

    private PrtFont defaultFont;

    @Override
    public void setDefaultFont(PrtFont font) {
        this.defaultFont = font;
    }

    @Override
    public PrtFont getDefaultFont() {
        return defaultFont;
    }
}
