/*
 * Maps the control strategy constants to their stored code strings, and getValue returns the code
 * for comparison with stored values.
 */
package kd.bos.template.orgctrl.utils;

/**
 * 打印模板的管控策略（t_bas_printtplinfo.fctrlstrategy 的取值）。
 */
public enum CtrlStrategy {

    /** 全局共享：不做组织管控，所有组织可用 */
    GLOBAL("5");

    private final String value;

    CtrlStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
