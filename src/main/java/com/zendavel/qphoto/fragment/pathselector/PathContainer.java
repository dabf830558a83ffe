/*
 * Holds one folder entry: the label shown to the user and the path used in requests.
 */
package com.zendavel.qphoto.fragment.pathselector;

public class PathContainer {
    public String displayPath;
    public String realPath;
    public PathContainer(String displayPath , String realPath){
        this.displayPath = displayPath;
        this.realPath = realPath;
    }
}
