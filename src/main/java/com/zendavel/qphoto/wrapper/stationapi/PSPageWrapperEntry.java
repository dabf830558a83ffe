/*
 * Holds the parameters of one listing screen (menu type, file type, display mode, policy, album or
 * folder location, sort and filter settings) together with its paging position (page, selected
 * index, total item count). It is Parcelable, so it can travel between Android components. Entries
 * are made through the constructors or through Builder, whose build() passes the main fields to
 * the eleven-argument constructor and then sets pathInfo, bucketId and totalItemNumber directly.
 * The page loader reads this object and advances its page field, so an entry handed to a running
 * loader changes under its owner.
 */
package com.zendavel.qphoto.wrapper.stationapi;

import android.os.Parcel;
import android.os.Parcelable;

public class PSPageWrapperEntry implements Parcelable {

    public static final String PAGE_CONTENT_STRING = "page_content";
    private static final int PAGE_COUNT_DEFAULT = 99;

    protected int menuType = 0;
    /**
     * File type defaults to 0 here but to 2 in Builder, so an entry from createBuilder(menutype)
     * gets file type 2, while one from the short constructors keeps 0.
     */
    protected int fileType = 0;
    protected int displayMode = 2;

    protected String policy ="0";
    protected PSAlbumWrapperEntry albumContent = null;
    protected PathInfoWrapper pathInfo = null;
    protected String bucketId = null;

    /**
     * Holds the last page already requested; the loader adds one before each request, so starting
     * at 0 makes the first load ask for page 1.
     */
    protected int page = 0;
    protected int selectedIndex = 0;
    /**
     * Stays -1 unless set through setTotalItemNumber or the builder, or taken from a source entry
     * or parcel.
     */
    protected int totalItemNumber = -1;
    protected String sortItem = "";
    protected String sortOrder = "";
    protected String filterString = "";
    protected String monthFilter = "";


    /**
     * Field-by-field copy in which albumContent and pathInfo are shared with the source rather
     * than duplicated, so changing either object through one entry shows in the other; the strings
     * are immutable and need no copy.
     */
    public PSPageWrapperEntry(PSPageWrapperEntry source){
        this.menuType = source.menuType;
        this.fileType = source.fileType;
        this.displayMode = source.displayMode;
        this.policy = source.policy;
        this.albumContent = source.albumContent;
        this.pathInfo = source.pathInfo;
        this.bucketId = source.bucketId;
        this.page = source.page;
        this.selectedIndex = source.selectedIndex;
        this.totalItemNumber = source.totalItemNumber;
        this.sortItem = source.sortItem;
        this.sortOrder = source.sortOrder;
        this.filterString = source.filterString;
        this.monthFilter = source.monthFilter;
    }

    /**
     * Short form with policy "0"; file type stays 0, display mode 2, path info null and month
     * filter empty.
     */
    public PSPageWrapperEntry(int menuType, PSAlbumWrapperEntry albumContent, int page, int selectedIndex, String sortItem, String sortOrder,String filterString){
        this(menuType,"0",albumContent,page,selectedIndex,sortItem,sortOrder,filterString);
    }

    /**
     * The album is duplicated through PSAlbumWrapperEntry's copy constructor, so later changes to
     * the caller's album do not reach the entry. Sort item, sort order and filter are copied with
     * new String, which throws NullPointerException on null, so callers must pass empty strings
     * instead of null.
     */
    public PSPageWrapperEntry(int menuType,String policy, PSAlbumWrapperEntry albumContent, int page, int selectedIndex, String sortItem, String sortOrder,String filterString) {
        this.menuType = menuType;
        this.policy = policy;
        if(albumContent!=null)
            this.albumContent = new PSAlbumWrapperEntry(albumContent);
        this.page = page;
        this.selectedIndex = selectedIndex;
        this.sortItem = new String(sortItem);
        this.sortOrder = new String(sortOrder);
        this.filterString = new String(filterString);
    }

    /**
     * Constructor used by Builder.build; monthFilter is stored as given, so unlike the other
     * strings it may be null.
     */
    public PSPageWrapperEntry(int menuType,int displayMode, int ftype, String policy,
                              PSAlbumWrapperEntry albumContent, int page, int selectedIndex, String sortItem, String sortOrder,String filterString,String monthFilter) {
        this.menuType = menuType;
        this.displayMode = displayMode;
        this.fileType = ftype;
        this.policy = policy;
        if(albumContent!=null)
            this.albumContent = new PSAlbumWrapperEntry(albumContent);
        this.page = page;
        this.selectedIndex = selectedIndex;
        this.sortItem = new String(sortItem);
        this.sortOrder = new String(sortOrder);
        this.filterString = new String(filterString);
        this.monthFilter = monthFilter;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    protected PSPageWrapperEntry(Parcel in) {
        menuType = in.readInt();
        fileType = in.readInt();
        displayMode = in.readInt();
        policy = in.readString();
        // Comes back null when albumContent or pathInfo was null at write time.
        albumContent = in.readParcelable(PSAlbumWrapperEntry.class.getClassLoader());
        pathInfo = in.readParcelable(PathInfoWrapper.class.getClassLoader());
        bucketId = in.readString();
        page = in.readInt();
        selectedIndex = in.readInt();
        totalItemNumber = in.readInt();
        sortItem = in.readString();
        sortOrder = in.readString();
        filterString = in.readString();
        monthFilter = in.readString();

    }

    public static final Creator<PSPageWrapperEntry> CREATOR = new Creator<PSPageWrapperEntry>() {
        @Override
        public PSPageWrapperEntry createFromParcel(Parcel in) {
            return new PSPageWrapperEntry(in);
        }

        @Override
        public PSPageWrapperEntry[] newArray(int size) {
            return new PSPageWrapperEntry[size];
        }
    };

    /**
     * Starting points for a Builder; the one-argument form leaves file type 2 and display mode 2.
     */
    static public Builder createBuilder(int menutype,int filetype ,int displaymode){
        return new Builder().setMenuType(menutype).setFileType(filetype).setDisplayMode(displaymode);
    }

    static public Builder createBuilder(int menutype){
        return new Builder().setMenuType(menutype);
    }

    public int getMenuType() {
        return menuType;
    }

    public void setMenuType(int menuType) {
        this.menuType = menuType;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public PSAlbumWrapperEntry getAlbumContent() {
        return albumContent;
    }

    public void setAlbumContent(PSAlbumWrapperEntry albumContent) {
        this.albumContent = albumContent;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public String getSortItem() {
        return sortItem;
    }

    public void setSortItem(String sortitem) {
        this.sortItem = sortitem;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterstring) {
        this.filterString = filterstring;
    }

    public String getMonthFilter() {
        return monthFilter;
    }

    public void setMonthFilter(String filter) {
        this.monthFilter = filter;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    /**
     * False for both a null and an empty filter; any other text, even whitespace, counts as a
     * search filter.
     */
    public boolean hasSearchFilter(){
        if(filterString!=null)
            return !filterString.isEmpty();
        else
            return false;
    }

    public PathInfoWrapper getPathInfo() {
        return pathInfo;
    }

    public void setPathInfo(PathInfoWrapper pathInfo) {
        this.pathInfo = pathInfo;
    }

    public int getTotalItemNumber() {
        return totalItemNumber;
    }

    public void setTotalItemNumber(int totalItemNumber) {
        this.totalItemNumber = totalItemNumber;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(menuType);
        dest.writeInt(fileType);
        dest.writeInt(displayMode);
        dest.writeString(policy);
        dest.writeParcelable(albumContent,flags);
        dest.writeParcelable(pathInfo,flags);
        dest.writeString(bucketId);
        dest.writeInt(page);
        dest.writeInt(selectedIndex);
        dest.writeInt(totalItemNumber);
        dest.writeString(sortItem);
        dest.writeString(sortOrder);
        dest.writeString(filterString);
        dest.writeString(monthFilter);
    }

    /**
     * Mutable builder. The setters for sort item, sort order, filter and month filter copy with
     * new String and so throw NullPointerException on null; the others store what they are given.
     */
    static public class Builder{
        protected int menuType = 0;
        protected int fileType = 2;
        protected int displayMode = 2;
        protected String policy ="0";
        protected PSAlbumWrapperEntry albumContent = null;
        protected PathInfoWrapper pathInfo = null;
        protected String bucketId = null;
        protected int page = 0;
        protected int selectedIndex = 0;
        protected int totalItemNumber = -1;
        protected String sortItem = "";
        protected String sortOrder = "";
        protected String filterString = "";
        protected String monthFilter = "";

        public Builder setMenuType(int menutype){
            this.menuType = menutype;
            return this;
        }
        public Builder setFileType(int filetype){
            this.fileType = filetype;
            return this;
        }
        public Builder setDisplayMode(int displaymode){
            this.displayMode = displaymode;
            return this;
        }
        public Builder setPolicy(String policy){
            this.policy = policy;
            return this;
        }
        public Builder setAlbumContent(PSAlbumWrapperEntry albumContent){
            this.albumContent = albumContent;
            return this;
        }
        public Builder setPathInfo(PathInfoWrapper pathInfo){
            this.pathInfo = pathInfo;
            return this;
        }
        public Builder setBucketId(String bucketId){
            this.bucketId = bucketId;
            return this;
        }
        public Builder setPage(int page){
            this.page = page;
            return this;
        }
        public Builder setSelectedIndex(int index){
            this.selectedIndex = index;
            return this;
        }
        public Builder setTotalItemNumber(int num){
            this.totalItemNumber = num;
            return this;
        }
        public Builder setSortItem(String item){
            this.sortItem = new String(item);
            return this;
        }
        public Builder setSortOrder(String order){
            this.sortOrder = new String(order);
            return this;
        }
        public Builder setFilterString(String filterstring){
            this.filterString = new String(filterstring);
            return this;
        }
        public Builder setMonthFilter(String monthfilter){
            this.monthFilter = new String(monthfilter);
            return this;
        }

        /**
         * Copies the listing parameters of an existing entry but leaves page, selected index and
         * total item number as the builder holds them (0, 0 and -1 unless set), so the result
         * describes the same list from its start. The source's sort item, sort order and filter
         * must be non-null, because build() copies them with new String.
         */
        public Builder copyWithoutPositionInfo(PSPageWrapperEntry source){
            this.menuType = source.menuType;
            this.fileType = source.fileType;
            this.displayMode = source.displayMode;
            this.policy = source.policy;
            this.albumContent = source.albumContent;
            this.pathInfo = source.pathInfo;
            this.bucketId = source.bucketId;
            this.sortItem = source.sortItem;
            this.sortOrder = source.sortOrder;
            this.filterString = source.filterString;
            this.monthFilter = source.monthFilter;
            return this;
        }

        /**
         * The constructor duplicates the album, while pathInfo is assigned afterwards because no
         * constructor takes it, so the built entry shares the builder's pathInfo object.
         */
        public PSPageWrapperEntry build(){
            PSPageWrapperEntry entry = new PSPageWrapperEntry(menuType,displayMode,fileType,policy,albumContent,page,selectedIndex,sortItem,sortOrder,filterString,monthFilter);
            entry.pathInfo = pathInfo;
            entry.bucketId = bucketId;
            entry.totalItemNumber = totalItemNumber;
            return entry;
        }
    }



}
