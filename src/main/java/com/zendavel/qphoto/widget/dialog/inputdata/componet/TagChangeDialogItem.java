/*
 * Text input plus a tag mode that starts as TAG_APPEND. resetData is not overridden, so a reset
 * clears the text but keeps the mode.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

import static com.zendavel.qphoto.widget.dialog.inputdata.InputDialogDefineValue.TAG_APPEND;

public class TagChangeDialogItem extends TextInputDialogItem implements TagActionDialogInterface {
    int tagType = TAG_APPEND;
    public TagChangeDialogItem(String title, String inputText) {
        super(title, inputText);
    }

    public TagChangeDialogItem(String title) {
        super(title);
    }

    /**
     * Accepts any text item, but the mode is not copied, so the new item starts as TAG_APPEND.
     */
    public TagChangeDialogItem(TextInputDialogItem data) {
        super(data);
    }

    @Override
    public void setTagType(int type) {
        tagType = type;
    }

    @Override
    public int getTagType() {
        return tagType;
    }
}
