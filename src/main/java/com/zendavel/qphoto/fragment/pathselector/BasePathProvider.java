/*
 * Default path provider whose lookups all return null, whose addFolder returns 0 and whose confirm
 * callback does nothing; subclasses override only what they need.
 */
package com.zendavel.qphoto.fragment.pathselector;

import java.util.ArrayList;
import java.util.LinkedList;

public class BasePathProvider implements  PathProviderInterface{
    /**
     * Working path list that subclasses fill and return from getDefaultFolderPath.
     */
    protected LinkedList<PathContainer> mPath = null;
    protected ArrayList<PathContainer> mCurrentFodlerList = null;
    @Override
    public LinkedList<PathContainer> getDefaultFolderPath() {
        return null;
    }

    @Override
    public ArrayList<PathContainer> getRootPathFolder() {
        return null;
    }

    @Override
    public ArrayList<PathContainer> getPathFolder(ArrayList<PathContainer> mPathFolder) {
        return null;
    }

    @Override
    public void confirmPathSelected(String mSelectedPath) {

    }

    @Override
    public int addFolder(String folder) {
        return 0 ;
    }
}
