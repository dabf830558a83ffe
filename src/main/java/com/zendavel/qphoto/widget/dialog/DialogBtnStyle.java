/*
 * Declares integer button style codes and a setter that applies one of them.
 */
package com.zendavel.qphoto.widget.dialog;

public interface DialogBtnStyle {
    int None = 0;
    int Positive = 1;
    int Negative = 2;
    int All = 3;

    void setStyle(int style);
}
