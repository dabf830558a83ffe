/*
 * Plain holder pairing a tag label with an icon drawable resource id.
 */
package com.zendavel.qphoto.fragment.folderview;

public class FolderViewItem {
    public int iconRes;
    public String tag;

   public FolderViewItem(String tag, int iconRes) {
       this.tag = tag;
       this.iconRes = iconRes;
   }
}
