package com.huawei.it.w3m.im.commom.widget.dialog;

/**
 * Parameters of a W3Dialog: the theme (style resource) it is built with.
 */
public class W3DialogParams {
    private final int dialogTheme;

    public W3DialogParams(int dialogTheme) {
        this.dialogTheme = dialogTheme;
    }

    public int getDialogTheme() {
        return dialogTheme;
    }
}
