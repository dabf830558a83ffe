package com.lanmetro.base.ui.widget.dialogFrag;

/**
 * Kinds of dialog that QBU_DialogMgr builds and reports through isDialogShowing.
 */
public class QBU_DialogDef {
    /** A dialog that leads the user through steps, such as granting a folder permission. */
    public static class DialogSteps {
    }

    /** A title, a message and buttons. */
    public static class Message {
    }

    public static final Class<?> MessageDialog = Message.class;
}
