/*
 * A getter and setter pair through which output code reads and assigns an object's CurrencyFormat.
 */
package kd.bos.print.core.ctrl.kdf.util.render.r1print;

import kd.bos.print.core.model.CurrencyFormat;

/**
 * 可按币别格式(大写、币别符号或代码)输出金额的对象。
 */
public interface ICurrencySupport {

    /**
     * 币别格式；未设置时为 null。
     */
    CurrencyFormat getCurrencyFormat();

    void setCurrencyFormat(CurrencyFormat currencyFormat);
}
