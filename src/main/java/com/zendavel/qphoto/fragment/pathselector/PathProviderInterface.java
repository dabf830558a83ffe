package com.zendavel.qphoto.fragment.pathselector;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Supplies folder listings to PathSelectorFragment, which calls the listing methods from a worker
 * thread, so implementations may block.
 */
public interface PathProviderInterface {
    /**
     * @return get default path which need filled to list view when path selector called
     * */
    LinkedList<PathContainer>  getDefaultFolderPath();

    /**
     * @return get root folder which need filled to list view
     * */
    ArrayList<PathContainer> getRootPathFolder();

    /**
     * @return get folder by giving path
     * */
    ArrayList<PathContainer> getPathFolder(ArrayList<PathContainer> currentPath);

    /**
     * Event while user request to confirm current seleceted path
     * */
    void confirmPathSelected(String selectedPath);

    /**
     * Event while user request to add a folder
     * */
    int addFolder(String folder);
}
