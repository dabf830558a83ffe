/*
 * Holds free text entered in a dialog, with an empty string meaning none.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

public class TextInputDialogItem extends BaseDialogItem {
    public String inputText = "";

    public TextInputDialogItem(String title, String text) {
        super(title);

        this.inputText = text;
        initialized = true;
    }

    public TextInputDialogItem(TextInputDialogItem item) {
        super(item.title);
        inputText = item.inputText;

        initialized = item.isDataInitialized();
    }

    public TextInputDialogItem(String title) {
        super(title);
    }

    @Override
    public String getLogString() {
        // Null or empty text falls back to the base title line.
        if (inputText != null && !inputText.isEmpty()) {
            return inputText;
        }
        return super.getLogString();
    }

    /**
     * Clears the flag and sets the text back to an empty string, not null.
     */
    @Override
    public void resetData() {
        super.resetData();
        inputText = "";
    }
}
