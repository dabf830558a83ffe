package com.lanmetro.camera2lib.camera;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Constants {
    /** Marks an int that holds the focus state a focus helper reports. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FocusState {
    }
}
