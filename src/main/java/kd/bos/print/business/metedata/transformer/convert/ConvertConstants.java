/*
 * Holds one shared LocaleString with empty text for all languages. Every user gets the same
 * instance.
 */
package kd.bos.print.business.metedata.transformer.convert;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 模板转换的常量。
 */
public final class ConvertConstants {

    /**
     * 空文本（所有语言）。只读，不要修改。
     */
    public static final LocaleString LOCALE_STRING_BLANK = new LocaleString("");

    private ConvertConstants() {
    }
}
