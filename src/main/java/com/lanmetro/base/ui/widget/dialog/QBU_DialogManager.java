package com.lanmetro.base.ui.widget.dialog;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;

/**
 * The older name of the dialog helpers: every call of it (getWaitingDialogHandler,
 * showMessageDialog, showMessageDialog2, showMessageDialog2WithVersionCheck,
 * showSingleChoiceDialog2) is served by QBU_DialogManagerV2.
 */
public class QBU_DialogManager extends QBU_DialogManagerV2 {
}
