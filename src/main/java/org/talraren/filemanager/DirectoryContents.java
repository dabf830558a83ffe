package org.talraren.filemanager;

import java.util.ArrayList;
import java.util.List;

/**
 * One scanned folder: the storage roots, the sub folders and the files, each as list rows.
 * noMedia is set when the folder holds a ".nomedia" file.
 */
public class DirectoryContents {
    public List<IconifiedText> listDir = new ArrayList<IconifiedText>();
    public List<IconifiedText> listFile = new ArrayList<IconifiedText>();
    public List<IconifiedText> listSdCard = new ArrayList<IconifiedText>();
    public boolean noMedia = false;
}
