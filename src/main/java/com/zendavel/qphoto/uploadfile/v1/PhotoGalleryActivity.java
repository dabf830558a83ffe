/*
 * Shows the .jpg files from the camera folder in a grid, lets the user toggle a selection on each,
 * and queues the selected ones for upload. onCreate shows a progress dialog and starts LoadImage
 * on a worker thread. That thread fills list and posts an empty message to handLoad, which
 * attaches PhotoAdapter and dismisses the dialog on the UI thread. Taps on a cell flip
 * PickBean.isSelect. The OK button then appends every selected bean to Constants.UPLOAD_QUEUE,
 * starts the upload service for SelServer and closes the screen.
 */
package com.zendavel.qphoto.uploadfile.v1;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendavel.common.qtshttpapi.loginmanager.Session;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonActivity;
import com.zendavel.qphoto.common.bean.PickBean;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.uploadfile.component.MediaDataStore;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class PhotoGalleryActivity extends CommonActivity {
	
    
    
	/**
	 * Written by LoadImage; an empty string means no camera folder was found, and list is cleared.
	 */
	private String CAMERA_IMAGE_BUCKET_NAME = "";
    private Button btnBack = null;
    private Button btnOk = null;
    private ProgressDialog prog = null;
    private GridView gridView = null;
    private ClickHandler click = null;
    /**
     * Replaced wholesale on the worker thread. The adapter reads it only after handLoad's message,
     * so it sees the finished list.
     */
    private ArrayList<PickBean> list = new ArrayList<PickBean>();
    private Session mSession = null;
    /**
     * The default of 130 is replaced in onCreate before any cell is created.
     */
    private int gridSize = 130;
    private ArrayList<MediaDataStore> mListMediaDataStore = new ArrayList<MediaDataStore>();
	DisplayImageOptions options ;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_photo_gallery);
    	
    	gridSize = calcGridViewColumnWidth();
    	
        // Shows ic_photo_grid while loading or for an empty URI, caches in memory and on disc, and
        // decodes to RGB_565, which uses 2 bytes per pixel instead of 4.
        options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.ic_photo_grid)
        .showImageForEmptyUri(R.drawable.ic_photo_grid)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
        
        click = new ClickHandler();
        initUI();

        String strTitle = this.getString(R.string.app_name);
        String strText = this.getString(R.string.dialogLoading);
        prog = ProgressDialog.show(this, strTitle, strText, false);
        // Listing files off the UI thread keeps the screen responsive; the dialog remains until
        // handLoad runs.
        new Thread(new LoadImage()).start();
    }
    
    private void initUI() {
   		btnBack = (Button)findViewById(R.id.btnBack);
   		btnBack.setOnClickListener(click);
   		
   		btnOk = (Button)findViewById(R.id.btnOk);
   		btnOk.setOnClickListener(click);
   		
   		gridView = (GridView)findViewById(R.id.gridview);
    }
    
	private class ClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(v == btnBack) {
				System.gc();
    	        finish();
				overridePendingTransition(R.anim.lr1, R.anim.lr2);
			}
			
			if(v == btnOk) {
				// The toast appears whenever the folder had photos, even if none is selected.
				if (list.size() > 0) {
					Toast.makeText(PhotoGalleryActivity.this, PhotoGalleryActivity.this.getString(R.string.txtPrepareUpload), Toast.LENGTH_SHORT).show();
				}
				// Only selected beans are added, in grid order, and they are appended to whatever
				// the queue already holds.
				for (int i = 0; i < list.size(); i++) {
					PickBean bean = list.get(i);
					if (bean.isSelect()) {
						Constants.UPLOAD_QUEUE.add(bean.toUploadBean());
					}
				}
				
				//start Upload service
				Constants.loginServer = SelServer;
				// The upload service is started even when nothing was queued.
				Utils.startUploadService(PhotoGalleryActivity.this, SelServer);
				
				PhotoGalleryActivity.this.finish();
				overridePendingTransition(R.anim.lr1, R.anim.lr2);
			}
		} 
	}
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there; the
	 * message content is ignored.
	 */
	private Handler handLoad = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			gridView.setAdapter(new PhotoAdapter());
			if (prog != null) {
				prog.dismiss();
			}
		}
	};
	
    private int calcGridViewColumnWidth() {
           DisplayMetrics dm = new DisplayMetrics();
           getWindowManager().getDefaultDisplay().getMetrics(dm);
           int vWidth = dm.widthPixels;
           // For example, a 1080-pixel-wide screen with GRID_NUMBER 3 gives 1080 / 3 - 4 = 356
           // pixels per square cell.
           return vWidth / Constants.GRID_NUMBER - 4;
    }
	
	private class LoadImage implements Runnable {
		public void run() {
			CAMERA_IMAGE_BUCKET_NAME = Utils.getCameraFolder(PhotoGalleryActivity.this);
			if (CAMERA_IMAGE_BUCKET_NAME.equals("")) {
				list.clear();
			}
			else {
				list = getCameraImages();
			}
			// Sent on both branches, so the dialog is dismissed even when no folder exists.
			handLoad.sendEmptyMessage(0);
		}
	}
	
	public ArrayList<PickBean> getCameraImages() {
		Log.i("QPhoto", "DCIM path: " + CAMERA_IMAGE_BUCKET_NAME);
		
		File dcDir = new File(CAMERA_IMAGE_BUCKET_NAME);
		ArrayList<PickBean> result = new ArrayList<PickBean>();
		// A path that is not a directory yields an empty list. A null from listFiles, as on an I/O
		// error, also skips the loop.
		if (dcDir.isDirectory()) {
			File[] files = dcDir.listFiles(new PhotoFilter());
			result = new ArrayList<PickBean>((int) dcDir.length());
			for (int i = 0; files != null && i < files.length; i++) {
				String data = files[i].getAbsolutePath();
				String name = files[i].getName();
				PickBean bean = new PickBean();
				bean.setFileName(data);
				bean.setShowName(name);
				result.add(bean);
			}
		}
		return result;
	}
	
	private class PhotoFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			// Case-insensitive, so "IMG_1.JPG" is accepted; ".jpeg" and ".png" files are not.
			return name.toLowerCase().endsWith(".jpg");
		}
	}
	
	/**
	 * getView passes null for prog, which is why both callbacks check it before hiding.
	 */
	private void imageLoaderSet(String filePath, ImageView img, final ProgressBar prog) {
		imageLoader.displayImage(filePath, filePath, img, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (prog != null) {
					prog.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (prog != null) {
					prog.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
	
	private class PhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}
		
        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }
        
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// An out-of-range position returns null instead of a view.
			if(list == null || ( list != null && !(list.size() > position) ) )
	             return null;
			final PickBean bean = list.get(position);
			final ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(PhotoGalleryActivity.this, R.layout.photo_pick_sub, null);
				holder = new ViewHolder();
				holder.imgPhoto = (ImageView)convertView.findViewById(R.id.imgPhoto);
				holder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(gridSize, gridSize));

				holder.imgSelect = (ImageView)convertView.findViewById(R.id.imgSelect);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			imageLoaderSet("file://" + bean.getFileName(), holder.imgPhoto, null);
			
			if (bean.isSelect()) {
				holder.imgSelect.setVisibility(View.VISIBLE);
			}
			else {
				holder.imgSelect.setVisibility(View.INVISIBLE);
			}
			
			// The listener is attached again on each bind, so a recycled cell toggles the bean it
			// currently shows, not the one it was created for.
			holder.imgPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bean.setSelect(!bean.isSelect());
					if (bean.isSelect()) {
						holder.imgSelect.setVisibility(View.VISIBLE);
					}
					else {
						holder.imgSelect.setVisibility(View.INVISIBLE);
					}
				}
			});
			
			return convertView;
		}
	}
	
	static class ViewHolder {
		ImageView imgPhoto;
		ImageView imgSelect;
	}
    
	@Override 
	protected void onDestroy() { 
		super.onDestroy(); 
	}

	@Override
    public void finish() {
        super.finish();
    }
}
