/*
 * Backs a grid of timeline media cells grouped under date headers. It keeps its own list of media
 * entries and builds a list of date headers by walking timeline date groups against the entry
 * count. It inflates photo or video cells through view holders and starts a thumbnail load for
 * each. The constructors call init, which sets the timeline and entries before building headers
 * and then stores the server, session and image loader that the thumbnail code reads. Check marks
 * show in the fragment's mode 1 from the inherited selection ids. In delete mode, clicks instead
 * flip each entry's own select flag, which isDeleteEmpty scans.
 */
package com.zendavel.qphoto.fragment.timelineview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zendavel.qdk.qtshttp.photostation.PhotoTimeLineEntry;
import com.zendavel.qdk.qtshttp.photostation.PhotoTimelineListData;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.QphotoBasePageFragment;
import com.zendavel.qphoto.mediaplayback.PhotoUrlGenerater;
import com.zendavel.qphoto.mediaplayback.QphotoDefaultImageOptions;
import com.zendavel.qphoto.uicomponent.ItemGridAdapter;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

@Deprecated
public class QphotoGridHeadersItemSimpleArrayAdapter<T> extends ItemGridAdapter implements StickyGridHeadersSimpleAdapter {
    protected static final String TAG = StickyGridHeadersItemSimpleArrayAdapter.class.getSimpleName();
    Context mContext;
    /**
     * Layout type ids compared with getItemViewType's result: photo and folder cells use 0, every
     * other type uses 1.
     */
    private int PHOTO_TYPE_LAYOUT;
    private int VIDEO_TYPE_LAYOUT;
    QCL_Server mServer;
    private LayoutInflater mInflater;
    private QphotoBasePageFragment mTimelineViewFragment;
    private PhotoTimelineListData mListTimeline;
    /**
     * The adapter's own list, cleared and refilled by init and updateList. Entries are shared with
     * the caller, so select flags set here are seen there too.
     */
    private ArrayList<QCL_MediaEntry> allList;
    /**
     * Date headers from generateTimelineList; getHeaderView indexes it by header position.
     */
    private ArrayList<PhotoTimeLineEntry.Date> timelinedateList;
    private QCL_Session mSession;
    protected ImageLoader imageLoader;
    /**
     * Width and height, in pixels, given to each thumbnail's layout params. The 130 default is
     * replaced by the constructor argument in init.
     */
    private int gridSize;
    /**
     * Gates updateItemSelectStatus: only while true does a click flip an entry's select flag.
     */
    private boolean isDeleteMode;
    private int lineNum;

    /**
     * Resets every field to its default, then init overwrites the context, fragment, timeline,
     * list, server, session and grid size.
     */
    public QphotoGridHeadersItemSimpleArrayAdapter(Context context, QphotoBasePageFragment fragment, ArrayList<QCL_MediaEntry> allQCl_MediaEntries, PhotoTimelineListData listTimeline, QCL_Server server, QCL_Session session, int gridSize) {
        super(null, 0, allQCl_MediaEntries, session);
        this.mServer = null;
        this.mListTimeline = null;
        this.allList = new ArrayList<>();
        this.timelinedateList = new ArrayList<>();
        this.mSession = null;
        this.imageLoader = null;
        this.gridSize = 130;
        this.isDeleteMode = false;
        this.lineNum = -1;
        this.PHOTO_TYPE_LAYOUT = 0;
        this.VIDEO_TYPE_LAYOUT = 1;
        this.init(context, fragment, allQCl_MediaEntries, listTimeline, server, session, gridSize);
    }

    /**
     * Builds the same state as the list-only constructor.
     */
    public QphotoGridHeadersItemSimpleArrayAdapter(Context context, QphotoBasePageFragment fragment, T[] items, ArrayList<QCL_MediaEntry> allQCl_MediaEntries, PhotoTimelineListData listTimeline, QCL_Server server, QCL_Session session, int gridSize) {
        super(null, 0, allQCl_MediaEntries, session);
        this.mServer = null;
        this.mListTimeline = null;
        this.allList = new ArrayList<>();
        this.timelinedateList = new ArrayList<>();
        this.mSession = null;
        this.imageLoader = null;
        this.gridSize = 130;
        this.isDeleteMode = false;
        this.lineNum = -1;
        this.PHOTO_TYPE_LAYOUT = 0;
        this.VIDEO_TYPE_LAYOUT = 1;
        this.init(context, fragment, allQCl_MediaEntries, listTimeline, server, session, gridSize);
    }

    /**
     * Returns the live list, not a copy, so changes made through it change getCount and getView
     * directly.
     */
    public ArrayList<QCL_MediaEntry> getAllDataList() {
        return this.allList;
    }

    /**
     * Clears the internal list before copying, so passing the list returned by getAllDataList
     * leaves the adapter empty. Headers are rebuilt against the new entry count.
     */
    public void updateList(ArrayList<QCL_MediaEntry> mUploadDataList) {
        this.allList.clear();
        this.allList.addAll(mUploadDataList);
        this.generateTimelineList();
    }

    /**
     * Takes effect on the next bind, because getView applies gridSize to both new and recycled
     * cells.
     */
    public void updateGridSize(int GridSize) {
        this.gridSize = GridSize;
    }

    public void updateDeleteMode(boolean isDelete) {
        this.isDeleteMode = isDelete;
    }

    /**
     * True when no entry has its select flag set. An empty list also gives true.
     */
    public boolean isDeleteEmpty() {
        boolean isDeleteEmpty = true;

        for(int i = 0; i < this.allList.size(); ++i) {
            QCL_MediaEntry bean = this.allList.get(i);
            if (bean.isSelect()) {
                isDeleteEmpty = false;
                break;
            }
        }

        return isDeleteEmpty;
    }

    /**
     * True pauses pending thumbnail loads, false resumes them. imageLoader is only set in init.
     */
    public void imageloaderHande(boolean isPause) {
        if (isPause) {
            this.imageLoader.pause();
        } else {
            this.imageLoader.resume();
        }

    }

    public PhotoTimelineListData getTimelineList() {
        return this.mListTimeline;
    }

    /**
     * Tells the grid that not every item is enabled, so it must ask per position.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    public int getCount() {
        return this.allList == null ? 0 : this.allList.size();
    }

    /**
     * Every position, in range or out of range, gets header id 32, so all items report the same
     * header.
     */
    public long getHeaderId(int position) {
        if (this.allList != null) {
            if (this.allList == null || this.allList.size() > position) {
                QCL_MediaEntry mediaBean = this.allList.get(position);
            }

            return 32L;
        } else {
            return 32L;
        }
    }

    /**
     * The position is a header index into timelinedateList; for example, with 3 headers, position
     * 3 returns null. A recycled header view is reused through its HeaderViewHolder tag.
     */
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (this.timelinedateList != null && (this.timelinedateList == null || this.timelinedateList.size() > position)) {
            HeaderViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(this.mContext, R.layout.timeline_header, null);
                holder = new HeaderViewHolder();
                holder.textDateView = (TextView)convertView.findViewById(R.id.textDate);
                holder.textNumberView = (TextView)convertView.findViewById(R.id.textNumber);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder)convertView.getTag();
            }

            PhotoTimeLineEntry.Date bean = this.timelinedateList.get(position);
            holder.textDateView.setText(bean.getDisplayDate());
            // The item count string is shown as it comes, followed by a space and the localized
            // items label.
            String displayString = bean.getDisplayDateItemCount() + " " + this.mContext.getString(R.string.str_items);
            holder.textNumberView.setText(displayString);
            view = convertView;
        }

        return view;
    }

    /**
     * Returns null when position is at or past the end. A negative position passes the size test,
     * so ArrayList.get throws.
     */
    public QCL_MediaEntry getItem(int position) {
        return this.allList != null && (this.allList == null || this.allList.size() > position) ? this.allList.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Must match the two ids from getItemViewType, so the grid only hands back a recycled view of
     * the same type and getView's tag cast holds.
     */
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Photo and folder map to 0 and any other media type to 1; for example, "video" gives 1. An
     * out-of-range position gives 0.
     */
    public int getItemViewType(int position) {
        int typeID = 0;
        if (this.allList != null) {
            if (this.allList == null || this.allList.size() > position) {
                QCL_MediaEntry bean = this.allList.get(position);
                if (!bean.getMediaType().equals("photo") && !bean.getMediaType().equals("folder")) {
                    typeID = 1;
                } else {
                    typeID = 0;
                }
            }

            return typeID;
        } else {
            return typeID;
        }
    }

    /**
     * Returns null for a position past the end. Otherwise it inflates or recycles a cell for the
     * item's type, then binds thumbnail, labels and check state.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        if (this.allList != null) {
            if (this.allList == null || this.allList.size() > position) {
                // A recycled view gets its background reset from the selection state, which only
                // mode 1 shows. A fresh view keeps the layout default.
                if (convertView != null) {
                    convertView.setBackgroundColor(this.mTimelineViewFragment.getCurrentMode() == 1 && this.mSelectedItemsIds.get(position) ? -1724598812 : 0);
                }

                PhotoViewHolder dataphotoholder = null;
                VideoViewHolder datavideoholder = null;
                // The type decides which holder the recycled view's tag holds, because the grid
                // recycles views per type.
                int type = this.getItemViewType(position);
                final QCL_MediaEntry bean = this.allList.get(position);
                if (convertView == null) {
                    if (type == this.PHOTO_TYPE_LAYOUT) {
                        convertView = View.inflate(this.mContext, R.layout.photos_sub, null);
                        dataphotoholder = new PhotoViewHolder();
                        dataphotoholder.imgPhoto = (ImageView)convertView.findViewById(R.id.imgPhoto);
                        // Fresh cells get the current gridSize, the same as recycled ones below.
                        dataphotoholder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(this.gridSize, this.gridSize));
                        dataphotoholder.imgMark = (ImageView)convertView.findViewById(R.id.imgMark);
                        dataphotoholder.txtTitle = (TextView)convertView.findViewById(R.id.txtTitle);
                        dataphotoholder.imgCheck = (ImageView)convertView.findViewById(R.id.item_checkbox);
                    } else {
                        convertView = View.inflate(this.mContext, R.layout.videos_sub, null);
                        datavideoholder = new VideoViewHolder();
                        datavideoholder.imgPhoto = (ImageView)convertView.findViewById(R.id.imgVideo);
                        datavideoholder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(this.gridSize, this.gridSize));
                        datavideoholder.imgMark = (ImageView)convertView.findViewById(R.id.imgMark);
                        datavideoholder.imgInfo = (ImageView)convertView.findViewById(R.id.imgVideoInfo);
                        datavideoholder.txtDate = (TextView)convertView.findViewById(R.id.txtDuration);
                        datavideoholder.imgCheck = (ImageView)convertView.findViewById(R.id.item_checkbox);
                    }

                    if (type == this.PHOTO_TYPE_LAYOUT) {
                        convertView.setTag(dataphotoholder);
                    } else {
                        convertView.setTag(datavideoholder);
                    }
                } else if (type == this.PHOTO_TYPE_LAYOUT) {
                    dataphotoholder = (PhotoViewHolder)convertView.getTag();
                    // Reapplied on recycle so a grid size change from updateGridSize reaches cells
                    // already built.
                    dataphotoholder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(this.gridSize, this.gridSize));
                } else {
                    datavideoholder = (VideoViewHolder)convertView.getTag();
                    datavideoholder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(this.gridSize, this.gridSize));
                }

                if (bean != null) {
                    if (type == this.PHOTO_TYPE_LAYOUT) {
                        // Starts the thumbnail load with the photo placeholder as its failure
                        // image. The folder branch may then set the placeholder straight away.
                        this.imageLoaderSet(bean, dataphotoholder.imgPhoto, null, R.drawable.ic_photo_grid);
                        if ("folder".equals(bean.getMediaType())) {
                            dataphotoholder.txtTitle.setText(bean.getFileName());
                            // Visibility 0 is VISIBLE, 4 INVISIBLE and 8 GONE. Folders show their
                            // name, while other photo cells hide title and mark.
                            dataphotoholder.txtTitle.setVisibility(0);
                            // A folder with no id gets the placeholder image and a hidden mark.
                            if (com.zendavel.qphoto.common.util.Utils.isStringEmpty(bean.getId())) {
                                dataphotoholder.imgMark.setVisibility(4);
                                dataphotoholder.imgPhoto.setImageResource(R.drawable.ic_photo_grid);
                            }
                        } else {
                            dataphotoholder.txtTitle.setVisibility(8);
                            dataphotoholder.imgMark.setVisibility(8);
                        }

                        // In mode 1 the check image comes from the inherited selection ids for
                        // this position. bringToFront keeps it above the thumbnail.
                        if (this.mTimelineViewFragment.getCurrentMode() == 1) {
                            if (this.mSelectedItemsIds.get(position)) {
                                dataphotoholder.imgCheck.setImageResource(R.drawable.qbu_ic_select_on);
                            } else {
                                dataphotoholder.imgCheck.setImageResource(R.drawable.qbu_ic_select_off);
                            }

                            dataphotoholder.imgCheck.setVisibility(0);
                            dataphotoholder.imgCheck.bringToFront();
                        } else {
                            dataphotoholder.imgCheck.setVisibility(4);
                        }
                    } else {
                        this.imageLoaderSet(bean, datavideoholder.imgPhoto, null, R.drawable.ic_video_grid);
                        // A video with no id hides the play mark and duration and shows the
                        // placeholder. Otherwise it shows the play mark and the duration text from
                        // Utils.convertDuration. Type-1 cells that are not "video" keep whatever
                        // the recycled view had.
                        if ("video".equals(bean.getMediaType())) {
                            if (com.zendavel.qphoto.common.util.Utils.isStringEmpty(bean.getId())) {
                                datavideoholder.imgMark.setVisibility(4);
                                datavideoholder.imgPhoto.setImageResource(R.drawable.ic_video_grid);
                                datavideoholder.txtDate.setVisibility(4);
                            } else {
                                datavideoholder.imgMark.setImageResource(R.drawable.btn_play_list_pressed);
                                datavideoholder.imgMark.bringToFront();
                                datavideoholder.imgMark.setVisibility(0);
                                datavideoholder.txtDate.setText(com.zendavel.qphoto.common.util.Utils.convertDuration(bean.getDuration()));
                                datavideoholder.txtDate.setVisibility(0);
                            }
                        }

                        // Mode 1 swaps the info button for the check mark. Other modes show info
                        // and hide the check.
                        if (this.mTimelineViewFragment.getCurrentMode() == 1) {
                            datavideoholder.imgInfo.setVisibility(4);
                            if (this.mSelectedItemsIds.get(position)) {
                                datavideoholder.imgCheck.setImageResource(R.drawable.qbu_ic_select_on);
                            } else {
                                datavideoholder.imgCheck.setImageResource(R.drawable.qbu_ic_select_off);
                            }

                            datavideoholder.imgCheck.setVisibility(0);
                            datavideoholder.imgCheck.bringToFront();
                        } else {
                            datavideoholder.imgInfo.setVisibility(0);
                            datavideoholder.imgCheck.setVisibility(4);
                        }

                        // The listener is set again on every bind so it captures this position's
                        // entry. A recycled cell would otherwise report the entry it showed
                        // before.
                        datavideoholder.imgInfo.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (QphotoGridHeadersItemSimpleArrayAdapter.this.mOnPhotoItemClickListener != null) {
                                    QphotoGridHeadersItemSimpleArrayAdapter.this.mOnPhotoItemClickListener.onItemClick(v, bean);
                                }

                            }
                        });
                    }
                }

                itemView = convertView;
            } else {
                itemView = null;
            }
        } else {
            itemView = null;
        }

        return itemView;
    }

    /**
     * Acts only in delete mode and for an in-range position. It flips the entry's select flag and
     * updates the check image in the given view without a rebind. The view must contain
     * R.id.item_checkbox for that update.
     */
    public void updateItemSelectStatus(AdapterView<?> gridView, View view, int position, long id) {
        if (this.allList != null) {
            if (this.allList == null || this.allList.size() > position) {
                int realposition = position;
                ImageView imgCheck = (ImageView)view.findViewById(R.id.item_checkbox);
                QCL_MediaEntry bean = this.allList.get(realposition);
                if (this.isDeleteMode) {
                    bean.setSelect(!bean.isSelect());
                    if (bean.isSelect()) {
                        imgCheck.setImageResource(R.drawable.qbu_ic_select_on);
                    } else {
                        imgCheck.setImageResource(R.drawable.qbu_ic_select_off);
                    }
                }

            }
        }
    }

    /**
     * Does nothing when the session host is empty. Otherwise it picks the thumbnail URL and cache
     * name, chooses display options by media type and scan state, records both on the entry and
     * hands them to the image loader. getView always passes a null progress bar.
     */
    private void imageLoaderSet(final QCL_MediaEntry fileItem, final ImageView img, final ProgressBar prog, final int failImgID) {
        String objid = fileItem.getId();
        String type = fileItem.getMediaType();
        String lastModifiedDate = fileItem.getDateModified();
        String imageName = fileItem.getFileName();
        if (!this.mSession.getServerHost().isEmpty()) {
            if (this.mServer.getSSL().equals("1")) {
            }

            PhotoUrlGenerater mUrlGen = PhotoUrlGenerater.getInstance();

            final DisplayImageOptions options;
            try {
                // If encoding throws, the catch only prints the trace and the cell gets no load.
                imageName = Utils.replaceBlank(URLEncoder.encode(imageName, "UTF-8"));
                String url;
                String imageloader_FileID;
                // Small thumbnails are used only when the screen size is neither "large" nor
                // "xlarge" and high-quality drawables are off. For example, a "normal" screen with
                // the flag off gets SMALL, and an "xlarge" screen gets LARGE.
                if (!Constants.SCREEN_SIZE.equals("large") && !Constants.SCREEN_SIZE.equals("xlarge") && !Constants.LOAD_HIGH_QUALITY_DRAWABLE) {
                    url = mUrlGen.getThumbnailUrl(fileItem, PhotoUrlGenerater.ThumbQuality.SMALL);
                    imageloader_FileID = mUrlGen.getThumbnailCacheNam(fileItem, PhotoUrlGenerater.ThumbQuality.SMALL, PhotoUrlGenerater.ImageType.THUMBNAIL);
                } else {
                    url = mUrlGen.getThumbnailUrl(fileItem, PhotoUrlGenerater.ThumbQuality.LARGE);
                    imageloader_FileID = mUrlGen.getThumbnailCacheNam(fileItem, PhotoUrlGenerater.ThumbQuality.LARGE, PhotoUrlGenerater.ImageType.THUMBNAIL);
                }

                // Only "photo" uses the photo options. Scanned entries get the cached variant and
                // unscanned ones the NoCache variant.
                if ("photo".equals(type)) {
                    if (fileItem.isScanned()) {
                        options = QphotoDefaultImageOptions.optionsPhoto;
                    } else {
                        options = QphotoDefaultImageOptions.optionsPhotoNoCache;
                    }
                } else if (fileItem.isScanned()) {
                    options = QphotoDefaultImageOptions.optionsVideo;
                } else {
                    options = QphotoDefaultImageOptions.optionsVideoNoCache;
                }

                // The URL and cache name are stored on the entry so other code can reuse what this
                // cell loaded.
                fileItem.setImageUrl(url);
                fileItem.setImageloader_FileID(imageloader_FileID);
                this.imageLoader.displayImage(url, imageloader_FileID, img, options, new ImageLoadingListener() {
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    // On failure the cell shows the failure drawable passed in, which is the photo
                    // or video grid placeholder.
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        if (prog != null) {
                            prog.setVisibility(4);
                        }

                        img.setImageResource(failImgID);
                    }

                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (prog != null) {
                            prog.setVisibility(4);
                        }

                    }

                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Walks the date groups in order, subtracting each group's count from the entry count. The
     * group that exceeds what is left is still added, and then the walk stops. For example, 10
     * entries with groups 4, 5, 3 leave 6, then 1, and then 3 > 1 adds the third group and stops.
     * With groups 4, 6, 3 the count reaches 0 and the 3-group is still added.
     */
    private void generateTimelineList() {
        this.timelinedateList.clear();
        int realPhotoCount = this.allList.size();
        boolean breakarray = false;

        for(int i = 0; i < this.mListTimeline.getTimelineList().size(); ++i) {
            PhotoTimeLineEntry timelineData = (PhotoTimeLineEntry)this.mListTimeline.getTimelineList().get(i);

            for(int j = 0; j < timelineData.getTimelineDateList().size(); ++j) {
                PhotoTimeLineEntry.Date data = (PhotoTimeLineEntry.Date)timelineData.getTimelineDateList().get(j);
                // The count string must parse as an int, or parseInt throws NumberFormatException
                // and header building stops there.
                int countItme = Integer.parseInt(data.getDisplayDateItemCount());
                if (realPhotoCount < countItme) {
                    breakarray = true;
                }

                realPhotoCount -= countItme;
                this.timelinedateList.add(data);
                if (breakarray) {
                    break;
                }
            }

            if (breakarray) {
                break;
            }
        }

    }

    /**
     * mListTimeline and allList are set before generateTimelineList because it reads both.
     */
    private void init(Context context, QphotoBasePageFragment fragment, ArrayList<QCL_MediaEntry> allfileList, PhotoTimelineListData listTimeline, QCL_Server server, QCL_Session session, int gridSize) {
        this.mContext = context;
        this.mTimelineViewFragment = fragment;
        this.mListTimeline = listTimeline;
        this.allList.clear();
        this.allList.addAll(allfileList);
        this.generateTimelineList();
        this.mServer = server;
        this.mSession = session;
        this.gridSize = gridSize;
        this.mInflater = LayoutInflater.from(context);
        this.imageLoader = Utils.getImageLoaderInstance(context);
    }

    /**
     * getView fills imgPhoto, imgMark, txtTitle and imgCheck from R.layout.photos_sub.
     */
    static class PhotoViewHolder {
        ImageView imgPhoto = null;
        ImageView imgMark = null;
        TextView txtTitle = null;
        TextView txtDate = null;
        CheckBox chk = null;
        ImageView imgCheck = null;
        ImageView imgPlay = null;
        TextView txtDuration = null;

        PhotoViewHolder() {
        }
    }

    /**
     * getView fills imgPhoto from imgVideo, txtDate from txtDuration, and also imgMark, imgInfo
     * and imgCheck from R.layout.videos_sub.
     */
    static class VideoViewHolder {
        ImageView imgPhoto = null;
        ImageView imgMark = null;
        ImageView imgInfo = null;
        TextView txtDate = null;
        CheckBox chk = null;
        ImageView imgCheck = null;
        ImageView imgPlay = null;
        TextView txtDuration = null;

        VideoViewHolder() {
        }
    }

    /**
     * Stored as the header view's tag so a recycled header skips the findViewById lookups.
     */
    protected class HeaderViewHolder {
        public TextView textDateView;
        public TextView textNumberView;

        protected HeaderViewHolder() {
        }
    }
}
