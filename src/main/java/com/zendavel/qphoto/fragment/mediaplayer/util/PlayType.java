/*
 * Names three int play-type codes; with source retention the annotation is dropped after
 * compilation.
 */
package com.zendavel.qphoto.fragment.mediaplayer.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PlayType {

    int None = 0;
    int Photo = 1;
    int Video = 2;
}
