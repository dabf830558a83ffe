/*
 * Base for dialog input values: it holds a title and an initialized flag that subclass
 * constructors set when given data and that resetData clears.
 */
package com.zendavel.qphoto.widget.dialog.inputdata.componet;

public class BaseDialogItem {
    public String title;
    protected boolean initialized = false;

    public BaseDialogItem(String title) {
        this.title = title;
    }

    public void resetData() {
        initialized = false;
    }

    public void markInitialized() {
        initialized = true;
    }

    public boolean isDataInitialized() {
        return initialized;
    }

    public String getLogString() {
        return "The Dialog Tittle is " + title;
    }
}
