/*
 * Drives a header grid/list view with three groups, all built once in prepare(): an instant-upload
 * group, a folder group and a file group. prepare() registers each holder class with its layout
 * and pairs layouts per view mode. It then stores the group ids that addFakeGraph, addFolder and
 * addFile pass to addItem, together with a per-kind display config. The nested holders fill item
 * views from either a QCL_MediaEntry or a FakeGraphDisplay.FakeGraphWrapper, so one layout can
 * show both stored media and transfer tasks.
 */
package com.zendavel.qphoto.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.camera.FakeGraphDisplay;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.service.transfer_v2.TransferHelper;
import com.lanmetro.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.lanmetro.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_GraphViewHolder;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.util.QCL_CommonFunctions;

/**
 * The group ids are plain ints filled by prepare(); until it runs they are all 0, so prepare() has
 * to be called before any add or notify method.
 */
public class QphotoFolderView extends QBU_HeaderGridListViewV2 {
	private int intantUploadGroupId;
	private int folderGroupId;
	private int fileGroupId;
	/**
	 * Per-item configs handed to addItem: folder and instant-upload items use (false, false) and
	 * file items use (true, true); the groups themselves get separate (false, false) configs in
	 * prepare().
	 */
	private QBU_DisplayConfig intantUploadItemConfig = new QBU_DisplayConfig(false, false);
	private QBU_DisplayConfig folderItemConfig = new QBU_DisplayConfig(false, false);
	private QBU_DisplayConfig fileItemConfig = new QBU_DisplayConfig(true, true);
	public QphotoFolderView(Context context) {
		super(context);
	}

	public QphotoFolderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QphotoFolderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void prepare() {
		// The base setup runs first, then layouts are registered before the groups, because each
		// addHeaderGroup call takes a mapping id returned by the registration calls.
		super.prepare();
		// file related LayoutId
        int mediaItemLayoutId = registerLayoutPair(Qphoto_GridFileHolder.class, R.layout.qphoto_base_grid_file_item);
        int mediaListLayoutId = registerLayoutPair(Qphoto_ListFileFakeGraphHolder.class, R.layout.qphoto_base_list_file_item);
        int fileItemLayout = registerLayoutPair(QphotoListFileHolder.class, R.layout.qphoto_base_list_item);
        // folder related LayoutId
        int folderItemLayout = registerLayoutPair( FolderHolder.class, R.layout.qbu_base_grid_folder_item);
        // header LayoutId
        int albumTimeLineHeaderLayout = registerLayoutPair( QphotoFolderHeaderHolder.class, R.layout.qphoto_base_timeline_header);
        // ViewMode Mapping for file
        int fileViewModeLayout = registerViewModeLayoutMapping(mediaItemLayoutId, mediaListLayoutId);
        // Both file mappings share the grid-file layout and differ only in their second layout:
        // Qphoto_ListFileFakeGraphHolder for the instant-upload group and QphotoListFileHolder for
        // the regular file group.
        int fileViewModeLayout2 = registerViewModeLayoutMapping(mediaItemLayoutId, fileItemLayout);
        // ViewMode Mapping for folder
        int folderViewModeLayout = registerViewModeLayoutMapping(folderItemLayout, folderItemLayout);
        // ViewMode Mapping for header
        int headerViewModeLayout = registerViewModeLayoutMapping(albumTimeLineHeaderLayout, albumTimeLineHeaderLayout);
		// Pixel offset from a dimension resource, passed as the last argument of the
		// instant-upload group only.
		int bottomPadding=getContext().getResources().getDimensionPixelOffset(R.dimen.fakeGraphBottomPadding);
		// Only this group is given the header mapping, so QphotoFolderHeaderHolder serves it. It
		// also uses the fake-graph file mapping, so its items can bind transfer tasks.
		intantUploadGroupId = addHeaderGroup(getContext().getString(R.string.str_instant_upload_uncompleted_tasks),headerViewModeLayout, fileViewModeLayout, new QBU_DisplayConfig(false, false), null, true, 0, bottomPadding);
		// add folder group
		folderGroupId = addHeaderGroup("", folderViewModeLayout,new QBU_DisplayConfig(false, false), null, 0,0);
		// add file group for list view default header height
		int defaultheight = QCL_CommonFunctions.getAttributeResInInt(getContext(), android.R.attr.listPreferredItemHeight);
		fileGroupId = addHeaderGroup("", fileViewModeLayout2, new QBU_DisplayConfig(false, false), null, 0,defaultheight);
	}

	public void addFolder(String title, boolean isNew, Object data) {
		// Items land in the folder group with folderItemConfig; title, isNew and data are
		// forwarded to addItem unchanged.
		addItem(title, isNew, data, folderItemConfig, folderGroupId);
	}

	public void addFile(String title, boolean isNew, Object data) {
		addItem(title, isNew, data, fileItemConfig, fileGroupId);
	}

	public void addFakeGraph(String title, boolean isNew, Object data) {
		// Items here should be a FakeGraphWrapper or a QCL_MediaEntry, the two types the file
		// holders bind; for any other type, their extraDataBind leaves the play icon and extra
		// views untouched.
		addItem(title, isNew, data, intantUploadItemConfig, intantUploadGroupId);
	}
	public void notifyInstantUploadGroupChange()
	{
		// Refreshes only the instant-upload group through its stored id, leaving the folder and
		// file groups alone.
		notifyGroupChanged(intantUploadGroupId);
	}
    public static class QphotoFolderHeaderHolder extends QBU_BaseViewHolder{
        TextView mStatus=null;
        public QphotoFolderHeaderHolder(View view){
        	super(view);
        	mStatus=(TextView)view.findViewById(R.id.qbu_base_item_status);
        }
        @Override
        public void extraDataBind(Object data){
        	super.extraDataBind(data);
        	mTittle.setText(itemView.getContext().getString(R.string.str_instant_upload_uncompleted_tasks));
        	mStatus.setText("");
        }
    }
    /**
     * Grid cell for files. It shows a play icon and a color-filter overlay on top of the graph
     * view set up by the base holder.
     */
    public static class Qphoto_GridFileHolder extends QBU_GraphViewHolder{
    	public ImageView mPlayIcon=null;
    	public RelativeLayout mGraphFilter = null;
    	public Qphoto_GridFileHolder(View view){
    		super(view);
    		mPlayIcon=(ImageView)view.findViewById(R.id.qbu_base_item_play);
    		mGraphFilter = (RelativeLayout)view.findViewById(R.id.item_graph_color_filter);
    	}
    	@Override
    	public void extraDataBind(Object data){
    		// Views are reused, so each branch sets both the icon and the overlay explicitly; a
    		// media entry hides the overlay that a transfer task may have shown on the same view.
    		if (data instanceof QCL_MediaEntry){
    			QCL_MediaEntry entry=(QCL_MediaEntry)data;
    			// The play image is set even for non-videos so a reused view drops any status icon
    			// left by a transfer task; only videos make it visible.
    			mPlayIcon.setImageResource(R.drawable.btn_play_list_pressed);
    			if("video".equals(entry.getMediaType()))
    				mPlayIcon.setVisibility(View.VISIBLE);
    			else
    				mPlayIcon.setVisibility(View.GONE);
    			mGraphFilter.setVisibility(View.GONE);
    		} else if (data instanceof FakeGraphDisplay.FakeGraphWrapper){
    			FakeGraphDisplay.FakeGraphWrapper wrapper = (FakeGraphDisplay.FakeGraphWrapper)data;
    			// For a transfer task, the icon slot shows the task's status icon from
    			// TransferHelper instead of the play icon, and the overlay is shown.
    			mPlayIcon.setImageResource(TransferHelper.getStatusDisplayIcon(wrapper.task));
    			mPlayIcon.setVisibility(View.VISIBLE);
    			mGraphFilter.setVisibility(View.VISIBLE);
    		}
    	}
    }
    /**
     * Row holder for the regular file group. Besides the play icon and the extra-info line, it
     * shows a color label and a rating bar when the layout has them.
     */
    public static class QphotoListFileHolder extends QBU_GraphViewHolder{
          public ImageView mPlayIcon=null;
          public TextView mExtraInfoText = null;
          public TextView mColorLabelTextView=null;
          public RatingBar mRatingBar=null;
          public QphotoListFileHolder(View view){
                super(view);
                mPlayIcon=(ImageView)view.findViewById(R.id.qbu_base_item_play);
                mExtraInfoText = (TextView)view.findViewById(R.id.qbu_base_item_media_extra_info);
                mColorLabelTextView=(TextView)view.findViewById(R.id.txtColorlabel);
                mRatingBar=(RatingBar)view.findViewById(R.id.ratingbar);
          }
          @Override
          public void extraDataBind(Object data){
                if (data instanceof QCL_MediaEntry){
                      QCL_MediaEntry entry=(QCL_MediaEntry)data;
                      if("video".equals(entry.getMediaType())){
                            mPlayIcon.setImageResource(R.drawable.btn_play_list_pressed);
                            mPlayIcon.setVisibility(View.VISIBLE);
                      } else
                            mPlayIcon.setVisibility(View.GONE);

                      // Size and date are shown only when both are non-empty, otherwise the line
                      // is cleared; the size string must be a decimal number for Long.valueOf to
                      // parse it.
                      if (!entry.getFileSize().isEmpty() && !entry.getDateModified().isEmpty()) {
                            mExtraInfoText.setText(Utils.readableFileSize(Long.valueOf(entry.getFileSize())) + " " + entry.getDateModified());
                      } else {
                            mExtraInfoText.setText("");
                      }
                // Label and rating are made VISIBLE here because the transfer-task branch hides
                // them on the same reused view.
                if(mColorLabelTextView!=null )
        		{
        			mColorLabelTextView.setVisibility(View.VISIBLE);
        			// A color level of "0" or an empty one shows the no-label drawable; any other
        			// value, for example "3", is turned into a background color by
        			// CommonResource.convertLabelToColor.
        			if (!(entry.getColorLevel().equals("0") || entry.getColorLevel().isEmpty()))
        				mColorLabelTextView.setBackgroundColor(CommonResource.convertLabelToColor(this.itemView.getContext(), entry.getColorLevel()));
        			else
        				mColorLabelTextView.setBackgroundResource(R.drawable.ic_color_label_no_l);

         		}
                      if(mRatingBar!=null){
        			mRatingBar.setVisibility(View.VISIBLE);
        			// The rating is turned into a star string and parsed as a float, so
        			// convertRatingToStar has to return number text or parseFloat throws.
        			float currentrating =Float.parseFloat(CommonResource.convertRatingToStar(entry.getRating()));
        			mRatingBar.setRating(currentrating);
        		}
                } else if (data instanceof FakeGraphDisplay.FakeGraphWrapper){
                      FakeGraphDisplay.FakeGraphWrapper wrapper = (FakeGraphDisplay.FakeGraphWrapper)data;
                      mPlayIcon.setImageResource(TransferHelper.getStatusDisplayIcon(wrapper.task));
                      mPlayIcon.setVisibility(View.VISIBLE);
                      // Transfer tasks show their creation time, converted from Unix milliseconds
                      // to a calendar string, in the extra-info line.
                      mExtraInfoText.setText(TransferHelper.UnixTimeMillisToCalenderString(wrapper.task.getCreateTime()));
                      if(mColorLabelTextView!=null)
                      mColorLabelTextView.setVisibility(View.INVISIBLE);
                      if(mRatingBar!=null){
                      mRatingBar.setVisibility(View.INVISIBLE);
                      }
                }
          }
    }
    /**
     * List-mode holder for the instant-upload group. It binds media entries like the regular list
     * row, but without a label or rating.
     */
    public static class Qphoto_ListFileFakeGraphHolder extends QBU_GraphViewHolder{
    	public ImageView mPlayIcon=null;
    	public TextView mExtraInfoText = null;
    	public RelativeLayout mGraphFilter = null;
    	public Qphoto_ListFileFakeGraphHolder(View view){
    		super(view);
    		mGraphFilter = (RelativeLayout)view.findViewById(R.id.item_graph_color_filter);
    		mPlayIcon=(ImageView)view.findViewById(R.id.qbu_base_item_play);
    		mExtraInfoText = (TextView)view.findViewById(R.id.qbu_base_item_media_extra_info);
    	}
    	@Override
    	public void extraDataBind(Object data){
    		if (data instanceof QCL_MediaEntry){
    			QCL_MediaEntry entry=(QCL_MediaEntry)data;
    			if("video".equals(entry.getMediaType())){
    				mPlayIcon.setImageResource(R.drawable.btn_play_list_pressed);
    				mPlayIcon.setVisibility(View.VISIBLE);
    			} else
    				mPlayIcon.setVisibility(View.GONE);
    			// The same rule as the regular list row applies: size and date must both be
    			// non-empty, and the size must parse as a long.
    			if (!entry.getFileSize().isEmpty() && !entry.getDateModified().isEmpty()) {
    				mExtraInfoText.setText(Utils.readableFileSize(Long.valueOf(entry.getFileSize())) + " " + entry.getDateModified());
    			} else {
    				mExtraInfoText.setText("");
    			}
    		} else if (data instanceof FakeGraphDisplay.FakeGraphWrapper){
    			FakeGraphDisplay.FakeGraphWrapper wrapper = (FakeGraphDisplay.FakeGraphWrapper)data;
    			mPlayIcon.setImageResource(TransferHelper.getStatusDisplayIcon(wrapper.task));
    			mPlayIcon.setVisibility(View.VISIBLE);
    			mExtraInfoText.setText(TransferHelper.UnixTimeMillisToCalenderString(wrapper.task.getCreateTime()));
    		}
    	}
    }
    /**
     * Folder cell that restyles itself whenever the base view reports a view-mode change.
     */
    public static class FolderHolder extends QBU_BaseViewHolder implements QBU_HeaderGridListViewV2.ViewModeChangeInterface {
		public ImageView mItemGraph;

		public FolderHolder(View view) {
			super(view);
			mItemGraph = (ImageView) view.findViewById(R.id.qbu_base_item_graph);
		}

		@Override
		public void OnViewModeChange(int mode, Object data) {
			// The layout params are cast to MarginLayoutParams, so the item's parent has to supply
			// margin-capable params.
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
			// mode 0: grid view
			if (mode == 0) {
				itemView.setBackgroundResource(R.drawable.qbu_selector_base_item_border);
				int margin = (int) itemView.getContext().getResources().getDimension(R.dimen.qbu_recycle_view_layout_space);
				lp.setMargins(margin, margin, margin, margin);
			} else {
				itemView.setBackgroundResource(R.drawable.qbu_selector_base_item_borderless);
				lp.setMargins(0, 0, 0, 0);
			}
		}
	}
}
