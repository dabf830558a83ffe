/*
 * Holds a playlist of PlayInfo items built from media entries, and is created only through the
 * Builder, which gathers the name, source, paging info and entries. The list may hold only the
 * loaded part of a paged source: realSize, isContainFullData and canLoadMore compare the loaded
 * count with the page's reported total to decide on further loading, and addContent appends later
 * pages. Most reads and writes lock on the contents list. A random sequence generator is grown in
 * step with the list to serve shuffle order.
 */
package com.zendavel.qphoto.fragment.mediaplayer.medialist;

import android.content.Context;

import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.common.component.RandomIntSequenceGenerator;
import com.zendavel.qphoto.wrapper.stationapi.PSPageWrapperEntry;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaPlayListV2 {

    public static final String DEFAULT_NAME = "DefaultName";
    public static final String DEFAULT_NAME_NAS = "NAS_CONENT_LIST";
    public static final String DEFAULT_NAME_DMC_CONTENT = "DMC_LIST";
    public static final String DEFAULT_NAME_LOCAL_FILE = "LOCAL_LIST";
    public static final String DEFAULT_NAME_MYPHONE_FILE = "MY_PHONE_LIST";

    public static final String DEFAULT_NAME_FROM_OTHER_APP = "LIST_NOT_FROM_QPHOTO";

    private Context mContext = null;
    private String name;
    private int sourceType = ListSource.NONE;
    private PSPageWrapperEntry pageInfo = null;
    @Deprecated private int currentIndex = 0;
    private List<PlayInfo> contents = new ArrayList<>();
    private boolean isUpdating = false;

    private RandomIntSequenceGenerator mRandom = new RandomIntSequenceGenerator();


    /**
     * Private, so lists come only from Builder.Build. A null or empty name falls back to a default
     * chosen by source type, with DEFAULT_NAME for NONE or any unlisted code. addContent runs last
     * because createPlayInfo is passed mContext and sourceType, which must already be set.
     */
    private MediaPlayListV2(Context context, String name,
                            @ListSource  int srcType, PSPageWrapperEntry page, int current,
                            List<QCL_MediaEntry> c) {

        mContext = context;

        if(name == null || name.isEmpty()){
            switch (srcType){
                case ListSource.NAS_PAGE:
                    this.name = DEFAULT_NAME_NAS;
                    break;
                case ListSource.DEVICES_LOCAL_FILE:
                    this.name = DEFAULT_NAME_LOCAL_FILE;
                    break;
                case ListSource.MULTI_ZONE:
                    this.name = DEFAULT_NAME_DMC_CONTENT;
                    break;
                case ListSource.FROM_OTHER_APP:
                    this.name = DEFAULT_NAME_FROM_OTHER_APP;
                    break;
                default:
                    this.name = DEFAULT_NAME;
            }
        }else{
            this.name = new String(name);
        }

        sourceType = srcType;
        pageInfo = page;
        currentIndex = current;
        addContent(c);
    }

    @ListSource public int getSourceType(){ return sourceType; }

    public PSPageWrapperEntry getPageInfo() { return pageInfo; }

    @Deprecated public int getCurrentIndex() { return currentIndex; }

    public int size() { return contents.size(); }

    /**
     * With paging info this is the total the source reports, which can exceed what is loaded;
     * without it, it is the loaded count.
     */
    public int realSize(){ return (pageInfo != null? pageInfo.getTotalItemNumber() : size()); }

    /**
     * True only if data remains, no load is running and percent exceeds three quarters of the
     * loaded count: with 40 loaded, 31 passes and 30 does not.
     */
    public boolean canLoadMore(int percent){ return !isContainFullData() && percent > (size() * 0.75) && !isUpdating; }
    /**
     * Always true without paging info, since realSize then equals size; with a reported total of
     * 100 and 40 loaded it is false.
     */
    public boolean isContainFullData(){
        synchronized (contents)  { return realSize() == size(); }
    }

    // removes only when the whole list is loaded
    public void remove(int idx){
        synchronized (contents) { if(isContainFullData()) contents.remove(idx); }
    }

    public String getName() { return name; }

    /**
     * Returns null rather than throwing for a negative or out-of-range index.
     */
    public PlayInfo get(int idx){
        synchronized (contents)  {
            if ((idx >= 0 && idx < size())) {
                return contents.get(idx);
            }
            return null;
        }
    }

    public void addContent(List<QCL_MediaEntry> additional){
        synchronized (contents) {

            // Returning early on empty input also leaves mRandom unchanged.
            if (additional ==null || additional.size() == 0) return;

            for (QCL_MediaEntry entry : additional)
                contents.add(PlayInfo.createPlayInfo(mContext, entry, sourceType));

            // update mRandom size
            if(mRandom != null){
                // Growing by the count just added keeps the generator's range matched to the list
                // length.
                mRandom.extendSize(additional.size());
            }
        }
    }

    public String[] extractFileId(){
        synchronized (contents) {
        // Returns null for an empty list or a local-file list; otherwise each element is the
        // entry's media type and id joined by a pipe, in list order.
        if(contents == null || contents.size() <= 0 || sourceType == ListSource.DEVICES_LOCAL_FILE)
            return null;
        else{
            String[] buf = new String[contents.size()];
            int ci = 0;
            for(PlayInfo pi : contents){
                QCL_MediaEntry en = pi.entry;
                buf[ci++] = en.getMediaType()+"|"+en.getId();
            }
            return buf;
        }
        }
    }

    public void setUpdating(boolean state) {

        synchronized (contents)  {
            isUpdating = state;
        }
    }

    public boolean isUpdating(){
        return  isUpdating;
    }


    public boolean hasItemMarkDelete() {
        synchronized (contents)  {
            for(PlayInfo playInfo : contents){
                if(playInfo.isMarkDelete()){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Copies the marked items into a new list under the lock, so the caller can walk the result
     * without holding the lock.
     */
    public List<PlayInfo> getMarkDeleteItemList() {
        List<PlayInfo> itemList = new ArrayList<>();

        synchronized (contents)  {
            for(PlayInfo playInfo : contents){
                if(playInfo.isMarkDelete()){
                    itemList.add(playInfo);
                }
            }
        }
        return itemList;
    }

    /**
     * Marks every item whose uid matches a uid in the given list as deleted. Marks are only ever
     * set here, never cleared, and a null or empty argument does nothing.
     */
    public void mergeDeleteStateList(List<PlayInfo> list) {

        if(list != null && list.size() > 0){
            HashMap<String, Boolean> map = new HashMap<>();
            for(PlayInfo playInfo : list){
                map.put(playInfo.entry.getUid(), true);
            }

            synchronized (contents) {
            for(PlayInfo playInfo : contents){
                if(map.get(playInfo.entry.getUid()) != null){
                    playInfo.markDelete(true);
                }
            }
            }
        }

    }

    /**
     * Returns the backing list itself, so changes made through it bypass the lock used by the
     * other methods.
     */
    public List<PlayInfo> getList(){ return contents; }


    // Helper for making playlist
    public  static Builder prepareList(){ return new Builder(); }
    public static class Builder{

        private String name;
        /**
         * If left unset this stays 0, which is ListSource.NAS_PAGE, not NONE.
         */
        private int sourceType;

        private PSPageWrapperEntry pageInfo;
        private int realSize = 0;
        @Deprecated private int currentIndex;

        private List<QCL_MediaEntry> contents = new ArrayList<>();


        public Builder withName(String newName){
            // Passing null throws a NullPointerException from the String copy constructor.
            this.name = new String(newName);
            return this;
        }
        public Builder withSource(int srcType){ sourceType = srcType; return this; }
        public Builder withPageInfo(PSPageWrapperEntry page){
            pageInfo = page;
            return this;
        }

        @Deprecated public Builder atIndex(int idx){
            currentIndex = idx;
            return this;
        }

        public Builder setContents(List<QCL_MediaEntry> c){
            // Entries are appended to the builder's own list, so two calls concatenate both lists;
            // a null argument throws.
            contents.addAll(c); return this;
        }

        public MediaPlayListV2 Build(Context context){
            SystemConfig.updateVideoQualitySetting(context);

            return new MediaPlayListV2(context, name, sourceType, pageInfo, currentIndex, contents);
        }
    }


    /**
     * Resets the generator and sizes it to the whole current list, ready for a fresh random pass.
     */
    public void prepareRandomNext(){
        synchronized (contents){
            if(mRandom != null){
                mRandom.reset();
                mRandom.extendSize(contents.size());
            }
        }
    }

    /**
     * If the first draw equals avoidThis, it draws once more and returns the second draw without
     * checking it again.
     */
    public int getRandomNext(int avoidThis){
        if(mRandom != null){
            int ret = mRandom.nextInt();
            // draw again when the given position comes up
            return ret == avoidThis? mRandom.nextInt(): ret;
        }
        // no generator: -1, callers still need to check for a legal index
        return -1;
    }

    /**
     * Unlike prepareRandomNext, this resets without resizing the generator.
     */
    public void resetRandom(){
        if(mRandom != null) mRandom.reset();
    }
}
