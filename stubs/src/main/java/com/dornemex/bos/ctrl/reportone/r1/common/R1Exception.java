package com.dornemex.bos.ctrl.reportone.r1.common;

/**
 * Host stand-in: the old print engine's checked error (a template that cannot be read).
 */
public class R1Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public R1Exception(String message) {
        super(message);
    }

    public R1Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
