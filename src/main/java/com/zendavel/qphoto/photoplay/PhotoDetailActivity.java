/*
 * Shows the details of one media entry and lets the user edit its title, tags, description, star
 * rating and color label on a server. onCreate reads the entry from the static photoItem and reads
 * the server and an edit flag from the intent. It then fills the views through fillPhotoInfo and,
 * only with edit authority, attaches listeners that open edit dialogs. Each dialog's OK starts a
 * Runnable on a new thread that acquires a session and calls the matching PhotoStationAPI method.
 * When the call returns 0 the thread writes the value into photoItem, then dismisses the progress
 * dialog and signals a Handler that redraws the field from photoItem; all edit threads share
 * mCommandResultController and cancelController.
 */
package com.zendavel.qphoto.photoplay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.qtshttpapi.CommandResultController;
import com.zendavel.common.qtshttpapi.loginmanager.Server;
import com.zendavel.common.qtshttpapi.loginmanager.SessionManager;
import com.zendavel.common.structobject.MediaEntry;
import com.zendavel.common.util.MessageDialog;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.PhotoStationAPI;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;

import java.io.IOException;
import java.text.DecimalFormat;

/**
 * The views only mirror photoItem. Every refresh after an edit reads back from photoItem rather
 * than from the text the user typed, so photoItem is the single place the current values live.
 */
public class PhotoDetailActivity extends ActionBarActivity {

    /**
     * This field is static and must be set through setPhotoItem before the activity is started.
     * onCreate finishes the activity when it is null.
     */
    protected static MediaEntry photoItem = null;
    
    /**
     * Editable text fields. Each of them, and its matching header view below, opens the same edit
     * dialog when tapped.
     */
    TextView photoTitle = null;
    TextView photoTag = null;
    TextView photoDescription = null;

    TextView photoTitleHeader = null;
    TextView photoTagHeader = null;
    TextView photoDescriptionHeader = null;
    TextView photoClassifiation = null;
    TextView photoType = null;
    TextView photoDimensions = null;
    TextView photoSize = null;
    TextView photoModifiedDate = null;
    TextView photoDateImported = null;
    TextView photoDateTaken = null;
    TextView photoDuration = null;
    TextView photoPath = null;
    /**
     * Shows the label as a background color, or as the no-label drawable when the level is "0" or
     * empty.
     */
    TextView photoColorLabel = null;
    TextView photoColorLabelHeader = null;
    /**
     * Looked up from R.id.ratingbar_header. With edit authority, tapping it opens the rating
     * dialog.
     */
    TextView photoRating = null;
    TextView photoAperture = null;
    TextView photoIso = null;
    TextView photoExposureTime = null;
    TextView photoCameraProducer = null;
    TextView photoCameraModel = null;
    TextView photoLens = null;
    TextView photoFocalLength = null;
    TextView photowWiteBalance = null;
    TextView photoFlash = null;
    TextView photoMeteringMode = null;

    /**
     * Displays the current stars. With edit authority, its touch listener consumes every event and
     * opens the rating dialog instead of letting the bar change its own value.
     */
    RatingBar displayRatingBar = null;

    /**
     * The server parcelled into the intent under "server". It is passed to PhotoStationAPI and
     * SessionManager for every edit, and its firmware version decides how fillPhotoInfo formats
     * the dates.
     */
    protected Server SelServer = null;

    /**
     * Created at the end of onCreate, or by whichever edit thread runs first if it is still null.
     */
    private PhotoStationAPI mPhotoStationAPI = null;
    
    /**
     * Shared by all edit threads. Each thread checks isCancelled before and after acquiring a
     * session and calls reset before the next step. onCreate replaces this initial instance with a
     * new one.
     */
    private CommandResultController mCommandResultController = new CommandResultController();
    /**
     * Wraps mCommandResultController for the API calls. Each edit thread points it at the
     * controller again just before its call.
     */
    private QtsHttpCancelController cancelController = new QtsHttpCancelController();
    /**
     * onCreate builds a progress dialog whose dismissal cancels mCommandResultController. Each
     * edit replaces it with a new dialog from ProgressDialog.show, and the edit thread dismisses
     * that new one.
     */
    private ProgressDialog prog = null;
    
    /**
     * The rating dialog currently on screen. doEditRating dismisses and drops any previous one
     * before it builds a new one.
     */
    private Dialog mEditRatingDialog = null;
    private RatingBar mRatingBar = null;
    private Dialog mEditColorLabelDialog = null;
    /**
     * The color picked in the color-label dialog. It is set from the current level when the dialog
     * opens, changed by each radio button, and read when OK is pressed.
     */
    private int colorSelect = 0;
    private LinearLayout mColorLabelLinearLayout = null;
    
    /**
     * Comes from the "editAuthority" extra and defaults to true. When it is false, no edit
     * listener is attached and the screen is read-only.
     */
    private boolean mHasEditAuthority = true;
    
    /**
     * Always hidden in onCreate, and never shown again in this class.
     */
    private LinearLayout mClassificationLinearLayout = null;

    /**
     * Must be called before the activity starts. The field is static, so one entry is shared by
     * every instance and stays until it is replaced.
     */
    public static void setPhotoItem(MediaEntry item) {
        photoItem = item;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an entry there is nothing to show. The activity finishes before any layout, view
        // lookup or listener is set up.
        if (photoItem == null) {
            finish();
            return;
        }
        // A missing "server" extra leaves SelServer null. fillPhotoInfo handles that by showing
        // the raw date strings.
        Intent intent = this.getIntent(); 
        if(intent!=null){
            SelServer = (Server)intent.getParcelableExtra("server");
            mHasEditAuthority = intent.getBooleanExtra("editAuthority", true);
        }
        // A new controller is made on each creation, and cancelController is pointed at it right
        // after the layout is set.
        mCommandResultController = new CommandResultController();
        setContentView(R.layout.activity_photo_detail);
        cancelController.setObject(mCommandResultController);

        photoType = (TextView) findViewById(R.id.type);
        photoDimensions = (TextView) findViewById(R.id.dimensions);
        photoSize = (TextView) findViewById(R.id.size);
        photoModifiedDate = (TextView) findViewById(R.id.modifiedate);
        photoDateImported = (TextView) findViewById(R.id.imported);
        photoDateTaken = (TextView) findViewById(R.id.dateTaken);
        photoDuration = (TextView) findViewById(R.id.duration);
        photoPath = (TextView) findViewById(R.id.path);
        photoAperture = (TextView) findViewById(R.id.aperture);
        photoIso = (TextView) findViewById(R.id.iso);
        photoExposureTime = (TextView) findViewById(R.id.exposure_time);
        photoCameraProducer = (TextView) findViewById(R.id.camera_producer);
        photoCameraModel = (TextView) findViewById(R.id.camera_model);
        photoLens = (TextView) findViewById(R.id.lens);
        photoFocalLength = (TextView) findViewById(R.id.focal_length);
        photowWiteBalance = (TextView) findViewById(R.id.white_balance);
        photoFlash = (TextView) findViewById(R.id.flash);
        photoMeteringMode = (TextView) findViewById(R.id.metering_mode);

        photoTitle = (TextView) findViewById(R.id.photo_name);
        photoTag = (TextView) findViewById(R.id.tag);
        photoDescription = (TextView) findViewById(R.id.description);
        photoTitleHeader = (TextView) findViewById(R.id.photo_name_header);
        photoTagHeader = (TextView) findViewById(R.id.tag_header);
        photoDescriptionHeader = (TextView) findViewById(R.id.description_header);
        photoColorLabel = (TextView) findViewById(R.id.colorlabel);
        photoColorLabelHeader = (TextView) findViewById(R.id.colorlabel_header);
        photoRating = (TextView) findViewById(R.id.ratingbar_header);
        mClassificationLinearLayout = (LinearLayout)findViewById(R.id.classificationgroup);
        mColorLabelLinearLayout = (LinearLayout)findViewById(R.id.colorlabel_group);
        displayRatingBar = (RatingBar) findViewById(R.id.ratingbar);

        mClassificationLinearLayout.setVisibility(View.GONE);
        
        // Title, tags and description each respond on both the value view and its header. The
        // color label also responds on its enclosing group layout.
        if (mHasEditAuthority) {
            photoTitle.setOnClickListener(doEditTitle);
            photoTitleHeader.setOnClickListener(doEditTitle);

            photoTag.setOnClickListener(doEditTag);
            photoTagHeader.setOnClickListener(doEditTag);

            photoDescription.setOnClickListener(doEditDescription);
            photoDescriptionHeader.setOnClickListener(doEditDescription);

            photoRating.setOnClickListener(doEditRatingListener);
            photoColorLabel.setOnClickListener(doEditColorLabel);
            photoColorLabelHeader.setOnClickListener(doEditColorLabel);
            mColorLabelLinearLayout.setOnClickListener(doEditColorLabel);
            // Returning true consumes every touch, so touching the bar never changes its value.
            // The dialog opens only on ACTION_UP, which means once per tap.
            displayRatingBar.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction()==MotionEvent.ACTION_UP){
                        doEditRating();
                    }
                    return true;
                }            
            });
        }

        // The action bar title is set to the file name before fillPhotoInfo fills the rest of the
        // screen.
        getActionBar().setTitle(photoItem.getFileName());
        fillPhotoInfo();

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.ic_qphoto_actionbar);
        // This dialog's dismiss listener cancels the shared controller. An edit thread that has
        // not yet passed its isCancelled checks then skips the server call. Dialogs created later
        // by ProgressDialog.show do not carry this listener.
        prog = new ProgressDialog(this);
        prog.setCanceledOnTouchOutside(false);
        prog.setCancelable(true);
        prog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mCommandResultController.cancel();     
            }
        });
        supportInvalidateOptionsMenu();
        
        // Built after the views and listeners, so it normally exists before any edit thread needs
        // it.
        if(mPhotoStationAPI==null) {
            mPhotoStationAPI = new PhotoStationAPI(this, SelServer);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copies every displayed field of photoItem into the views, so it must run after onCreate has
     * looked the views up. Remote entries take their camera data from photoItem, while local files
     * read it from the EXIF tags of the file.
     */
    protected void fillPhotoInfo() {
        photoType.setText(photoItem.getMime());
        // Example: width 4000 and height 3000 give "4000 X 3000".
        String dimensions = new StringBuilder(
                String.valueOf(photoItem.getWidth())).append(" X ")
                .append(photoItem.getHeight()).toString();
        photoDimensions.setText(dimensions);

        // A numeric size is formatted by readableFileSize, so "1536" shows as "1.5 KB". Any string
        // that does not parse as a long is shown as it is.
        try {
            long photoFileSize = Long.valueOf(photoItem.getFileSize());
            photoSize.setText(readableFileSize(photoFileSize));
        } catch (NumberFormatException e) {
            photoSize.setText(photoItem.getFileSize());
        }

        // With a server, the firmware check picks the format. When validNASFWversion passes, the
        // three dates are shown as stored. Otherwise each is parsed as a long and converted by
        // Utils.convertTimeToDate, so a non-numeric value there throws NumberFormatException.
        // Without a server, the strings are shown as stored.
        if (SelServer != null) {
            if (ErrorCode.validNASFWversion("4.1.0",
                    SelServer.getFWversion())) {
                photoModifiedDate.setText(photoItem.getDateModified());
                photoDateImported.setText(photoItem.getAddToDbTime());
                photoDateTaken.setText(photoItem.getDateTime());
            } else {
                photoModifiedDate.setText(Utils.convertTimeToDate(Long.valueOf(photoItem.getDateModified())));
                photoDateImported.setText(Utils.convertTimeToDate(Long.valueOf(photoItem.getAddToDbTime())));
                photoDateTaken.setText(Utils.convertTimeToDate(Long.valueOf(photoItem.getDateTime())));
            }
        } else {
            photoModifiedDate.setText(photoItem.getDateModified());
            photoDateImported.setText(photoItem.getAddToDbTime());
            photoDateTaken.setText(photoItem.getDateTime());
        }

        // Duration and path are shown exactly as stored, and the path comes from getPrefix.
        photoDuration.setText(photoItem.getDuration());
        photoPath.setText(photoItem.getPrefix());

        if (!photoItem.isLocalFile()) {
            // data gotten from the server
            
            photoAperture.setText(photoItem.getAperture());
            photoIso.setText(photoItem.getISO());
            photoExposureTime.setText(photoItem.getExposure());
            photoCameraProducer.setText(photoItem.getMaker());
            photoCameraModel.setText(photoItem.getModel());
            photoLens.setText(photoItem.getLensInfo());
            photoFocalLength.setText(photoItem.getFocalLength());
            photowWiteBalance.setText(photoItem.getWhiteBalance());
            photoFlash.setText(photoItem.getFlashFiring());
            photoMeteringMode.setText(photoItem.getMeteringMode());
        } else {
            // For a local file the camera fields come from the EXIF tags of the file at getPath.
            // getAttribute returns null for a missing tag, which leaves that view empty. An
            // IOException skips every camera field, but the rest of the method still runs.
            try {

                ExifInterface localItemExif = new ExifInterface(
                        photoItem.getPath());
                photoAperture.setText(localItemExif
                        .getAttribute(ExifInterface.TAG_APERTURE));
                photoIso.setText(localItemExif
                        .getAttribute(ExifInterface.TAG_ISO));
                photoExposureTime
                        .setText(localItemExif
                                .getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
                photoCameraProducer.setText(localItemExif
                        .getAttribute(ExifInterface.TAG_MAKE));
                photoCameraModel.setText(localItemExif
                        .getAttribute(ExifInterface.TAG_MODEL));
                // All four lens tags are read by name and written to the debug log, but only
                // LensModel is shown.
                String LensMode = localItemExif.getAttribute("LensModel");
                String LensMake = localItemExif.getAttribute("LensMake");
                String LensSerialNumber = localItemExif.getAttribute("LensSerialNumber");
                String LensSpecification = localItemExif.getAttribute("LensSpecification");
                
                DebugLog.log(LensMode+" "+LensMake+" "+LensSerialNumber+" "+LensSpecification);
                photoLens.setText(localItemExif
                        .getAttribute("LensModel"));
                photoFocalLength.setText(localItemExif
                        .getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
                photowWiteBalance.setText(localItemExif
                        .getAttribute(ExifInterface.TAG_WHITE_BALANCE));
                photoFlash.setText(localItemExif
                        .getAttribute(ExifInterface.TAG_FLASH));
                photoMeteringMode.setText(localItemExif
                        .getAttribute(ExifInterface.TAG_METERING_MODE));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        photoTitle.setText(photoItem.getPictureTitle());
        photoTag.setText(photoItem.getKeywords());
        photoDescription.setText(photoItem.getComment());
        // The server rating is converted to 0-5 stars before display, so "80" becomes 4.0.
        float ratingFloat = Float.parseFloat(convertRatingToStar(photoItem.getRating()));
        // Layer 2 of a standard RatingBar progress drawable is the filled-star layer. Tinting it
        // with SRC_ATOP turns only the filled stars yellow.
        LayerDrawable stars = (LayerDrawable) displayRatingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(Color.YELLOW,
                PorterDuff.Mode.SRC_ATOP);
        displayRatingBar.setRating(ratingFloat);
        
        // A level of "0" or an empty level means no label and shows the no-label drawable. Any
        // other value is mapped by convertLabelToColor, which gives white for values it does not
        // know.
        if (!photoItem.getColorLevel().equals("0")&&!photoItem.getColorLevel().isEmpty()) {
            photoColorLabel.setBackgroundColor(convertLabelToColor(photoItem
                    .getColorLevel()));
        } else {
            photoColorLabel.setBackgroundResource(R.drawable.ic_color_label_no_l);
        }
    }

    /**
     * Overwrites the width, height and both dates of photoItem with what MediaMetadataRetriever
     * extracts from the file at getPath. The modified date and the date taken both receive
     * METADATA_KEY_DATE. No view is touched, so fillPhotoInfo must run afterwards to show the new
     * values.
     */
    protected void fillPhotoInfoForLocalFile() {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(photoItem.getPath());
        photoItem.setWidth(retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        photoItem.setHeight(retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        photoItem.setDateModified(retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
        photoItem.setDateTime(retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
    }

    /**
     * digitGroups is floor(log10(size) / log10(1024)), the power of 1024 at or below size. For
     * 1536 that is 1.058, so one group; 1536 / 1024 = 1.5 gives "1.5 KB". For 500 it is zero
     * groups and "500 B". The pattern keeps at most one decimal and groups thousands with
     * separators. Zero and negative sizes return "0" with no unit.
     */
    public static String readableFileSize(long size) {
        if (size <= 0)
            return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new StringBuilder(new DecimalFormat("#,##0.#").format(size
                / Math.pow(1024, digitGroups))).append(" ")
                .append(units[digitGroups]).toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes the activity. Other items go to the superclass.
        boolean reValue = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            reValue = true;
            break;
        default:
            reValue = super.onOptionsItemSelected(item);
        }
        return reValue;
    }
    
    /**
     * Builds a fresh rating dialog each time, seeded with the current stars from photoItem. OK
     * dismisses it, shows a progress dialog and starts an editRating thread with the chosen value.
     * Cancel only dismisses. It is reached both from the rating header and from the display bar's
     * touch listener.
     */
    private void doEditRating(){

        // Dismissing the old dialog first keeps repeated taps from stacking several rating
        // dialogs.
        if (mEditRatingDialog != null) {
            mEditRatingDialog.dismiss();
            mEditRatingDialog = null;
        }

        LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customDialogView = factory.inflate(R.layout.ratingbar_edit_dialog, null);

        mEditRatingDialog = new Dialog(this);
        mEditRatingDialog.setContentView(customDialogView);
        mEditRatingDialog.setTitle(R.string.edit_photo_rating);
        // Being cancelable lets the back button close the dialog without starting an edit.
        mEditRatingDialog.setCancelable(true);

        mRatingBar = (RatingBar) mEditRatingDialog.findViewById(R.id.dialog_ratingbar);

        // Uses the same conversion and yellow tint as fillPhotoInfo, so the dialog opens at the
        // value already displayed.
        float ratingFloat = Float.parseFloat(convertRatingToStar(photoItem.getRating()));

        LayerDrawable stars = (LayerDrawable) mRatingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(Color.YELLOW,
                PorterDuff.Mode.SRC_ATOP);
        
        mRatingBar.setRating(ratingFloat);
        Button btnOk = (Button) mEditRatingDialog.findViewById(R.id.btn_OK);
        btnOk.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {

                mEditRatingDialog.dismiss();
                String strText = getString(R.string.dialogLoading);
                prog = ProgressDialog.show(PhotoDetailActivity.this, "", strText, false);
                // The rating is read as a float when OK is pressed, and editRating truncates it to
                // whole stars. The new progress dialog is handed to the thread so that the thread
                // can dismiss it.
                new Thread(new editRating(mRatingBar.getRating(),prog)).start();
            }
        });
        Button btnCancel = (Button) mEditRatingDialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                mEditRatingDialog.dismiss();
            }
        });
        mEditRatingDialog.show();
       
    }

    /**
     * Opens a text dialog pre-filled with the current keywords. OK hides the keyboard, shows a
     * progress dialog and starts an editTag thread with the text, which may be empty. The negative
     * button does nothing beyond closing the dialog.
     */
    private View.OnClickListener doEditTag = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final EditText et = new EditText(PhotoDetailActivity.this);
            et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            et.setText(photoItem.getKeywords());
            new AlertDialog.Builder(PhotoDetailActivity.this)
            .setTitle(R.string.edit_photo_add_tag)
            .setMessage(R.string.edit_photo_add_tag_hint)
            .setView(et)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        InputMethodManager inputMethodManager =(InputMethodManager)PhotoDetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        String strText = getString(R.string.dialogLoading);
                        prog = ProgressDialog.show(PhotoDetailActivity.this, "", strText, false);
                        // The thread receives the text as it stands when OK is pressed, together
                        // with the progress dialog it must dismiss.
                        new Thread(new editTag(et.getText().toString(), prog)).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
            // Focus is requested at once, but the keyboard is requested 200 ms later, after show()
            // has returned and the dialog is on screen.
            et.requestFocus();
            et.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(et, 0);
                }
            }, 200);
        }
    };
    /**
     * Created with the no-argument constructor while the activity is constructed, so its messages
     * are handled on the main thread. editTag posts to it after the server call, and it redraws
     * the tags from photoItem whether or not the edit succeeded.
     */
    private Handler handlerUpdateTag = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            photoTag.setText(photoItem.getKeywords());
        }
    };


    /**
     * Works like doEditTag, but the dialog message shows the current title. An empty title is
     * refused with a warning dialog and no server call is made.
     */
    private View.OnClickListener doEditTitle = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final EditText et = new EditText(PhotoDetailActivity.this);
            et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            et.setText(photoItem.getPictureTitle());
            new AlertDialog.Builder(PhotoDetailActivity.this)
                    .setTitle(R.string.edit_photo_name)
                    .setMessage(photoItem.getPictureTitle())
                    .setView(et)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Only a completely empty string is refused, so a title made of
                                // spaces is still sent.
                                if(et.getText().toString().isEmpty()){
                                    MessageDialog.show(PhotoDetailActivity.this, R.string.warning, R.string.edit_photo_name_is_empty);
                                }else {
                                    InputMethodManager inputMethodManager =(InputMethodManager)PhotoDetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    String strText = getString(R.string.dialogLoading);
                                    prog = ProgressDialog.show(PhotoDetailActivity.this, "", strText, false);
                                    new Thread(new editTitle(et.getText().toString(), prog)).start();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                et.requestFocus();
                et.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager keyboard = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(et, 0);
                    }
                }, 200);
        }
    };

    /**
     * Redraws the title from photoItem on the main thread. After a failed edit this shows the
     * unchanged title again.
     */
    private Handler handlerUpdateTitle = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            photoTitle.setText(photoItem.getPictureTitle());
        }
    };

    /**
     * Follows the same flow as doEditTag, pre-filled with the current comment and sending the text
     * to an editDescription thread.
     */
    private View.OnClickListener doEditDescription = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final EditText et = new EditText(PhotoDetailActivity.this);
            et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            et.setText(photoItem.getComment());
            new AlertDialog.Builder(PhotoDetailActivity.this)

            .setTitle(R.string.edit_photo_add_description)
            .setMessage(R.string.edit_photo_add_description_hint)
            .setView(et)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        InputMethodManager inputMethodManager =(InputMethodManager)PhotoDetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        String strText = getString(R.string.dialogLoading);
                        prog = ProgressDialog.show(PhotoDetailActivity.this, "", strText, false);
                        new Thread(new editDescription(et.getText().toString(), prog)).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
            et.requestFocus();
            et.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(et, 0);
                }
            }, 200);
        }
    };
    
    /**
     * Redraws the description from photoItem on the main thread once editDescription finishes.
     */
    private Handler handlerUpdateDescription = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            photoDescription.setText(photoItem.getComment());            
        }

    };
    /**
     * Lets the rating header open the same dialog as the display bar.
     */
    private View.OnClickListener doEditRatingListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            doEditRating();
        }
    };
    
    /**
     * Converts the stored server rating back to stars for the display bar, so "60" becomes 3.0.
     */
    private Handler handlerUpdateRating = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Float ratingFloat = Float.parseFloat(convertRatingToStar(photoItem.getRating()));
            displayRatingBar.setRating(ratingFloat);
        }
    };
    
    /**
     * Builds a fresh color-label dialog with seven radio buttons and checks the one matching
     * photoItem's level, also storing that level in colorSelect. OK sends colorSelect as a string
     * to an editColorLabel thread. Cancel only dismisses.
     */
    private View.OnClickListener doEditColorLabel = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mEditColorLabelDialog != null) {
                mEditColorLabelDialog.dismiss();
                mEditColorLabelDialog = null;
            }

            LayoutInflater factory = (LayoutInflater) PhotoDetailActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customDialogView = factory.inflate(R.layout.colorlabel_edit_dialog, null);

            mEditColorLabelDialog = new Dialog(PhotoDetailActivity.this);
            mEditColorLabelDialog.setContentView(customDialogView);
            mEditColorLabelDialog.setTitle(R.string.edit_photo_colorlabel);
            mEditColorLabelDialog.setCancelable(true);

            final RadioButton colorBtn0 = (RadioButton) mEditColorLabelDialog.findViewById(R.id.radio_btn0);
            final RadioButton colorBtn1 = (RadioButton) mEditColorLabelDialog.findViewById(R.id.radio_btn1);
            final RadioButton colorBtn2 = (RadioButton) mEditColorLabelDialog.findViewById(R.id.radio_btn2);
            final RadioButton colorBtn3 = (RadioButton) mEditColorLabelDialog.findViewById(R.id.radio_btn3);
            final RadioButton colorBtn4 = (RadioButton) mEditColorLabelDialog.findViewById(R.id.radio_btn4);
            final RadioButton colorBtn5 = (RadioButton) mEditColorLabelDialog.findViewById(R.id.radio_btn5);
            final RadioButton colorBtn6 = (RadioButton) mEditColorLabelDialog.findViewById(R.id.radio_btn6);

            // an empty color level means no label
            String colorLevel = photoItem.getColorLevel();
            // Level "3" checks button 3, and "" checks button 0. A number outside 0-6 also falls
            // back to button 0, while a non-numeric level throws NumberFormatException.
            switch (colorLevel.isEmpty() ? 0 : Integer.parseInt(colorLevel)) {
            case 0:
                colorBtn0.setChecked(true);
                colorSelect = 0;
                break;
            case 1:
                colorBtn1.setChecked(true);
                colorSelect = 1;
                break;
            case 2:
                colorBtn2.setChecked(true);
                colorSelect = 2;
                break;
            case 3:
                colorBtn3.setChecked(true);
                colorSelect = 3;
                break;
            case 4:
                colorBtn4.setChecked(true);
                colorSelect = 4;
                break;
            case 5:
                colorBtn5.setChecked(true);
                colorSelect = 5;
                break;
            case 6:
                colorBtn6.setChecked(true);
                colorSelect = 6;
                break;
            default:
                colorBtn0.setChecked(true);
                colorSelect = 0;
                break;
            }

            // Each button's listener records its own index in colorSelect and unchecks the other
            // six, so only the last clicked button stays checked.
            colorBtn0.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    colorSelect = 0;
                    colorBtn1.setChecked(false);
                    colorBtn2.setChecked(false);
                    colorBtn3.setChecked(false);
                    colorBtn4.setChecked(false);
                    colorBtn5.setChecked(false);
                    colorBtn6.setChecked(false);
                }
            });

            colorBtn1.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    colorSelect = 1;
                    colorBtn0.setChecked(false);
                    colorBtn2.setChecked(false);
                    colorBtn3.setChecked(false);
                    colorBtn4.setChecked(false);
                    colorBtn5.setChecked(false);
                    colorBtn6.setChecked(false);
                }
            });

            colorBtn2.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    colorSelect = 2;
                    colorBtn0.setChecked(false);
                    colorBtn1.setChecked(false);
                    colorBtn3.setChecked(false);
                    colorBtn4.setChecked(false);
                    colorBtn5.setChecked(false);
                    colorBtn6.setChecked(false);
                }
            });

            colorBtn3.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    colorSelect = 3;
                    colorBtn0.setChecked(false);
                    colorBtn1.setChecked(false);
                    colorBtn2.setChecked(false);
                    colorBtn4.setChecked(false);
                    colorBtn5.setChecked(false);
                    colorBtn6.setChecked(false);
                }
            });

            colorBtn4.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    colorSelect = 4;
                    colorBtn0.setChecked(false);
                    colorBtn1.setChecked(false);
                    colorBtn2.setChecked(false);
                    colorBtn3.setChecked(false);
                    colorBtn5.setChecked(false);
                    colorBtn6.setChecked(false);
                }
            });

            colorBtn5.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    colorSelect = 5;
                    colorBtn0.setChecked(false);
                    colorBtn1.setChecked(false);
                    colorBtn2.setChecked(false);
                    colorBtn3.setChecked(false);
                    colorBtn4.setChecked(false);
                    colorBtn6.setChecked(false);
                }
            });

            colorBtn6.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    colorSelect = 6;
                    colorBtn0.setChecked(false);
                    colorBtn1.setChecked(false);
                    colorBtn2.setChecked(false);
                    colorBtn3.setChecked(false);
                    colorBtn4.setChecked(false);
                    colorBtn5.setChecked(false);
                }
            });

            // colorSelect is read when OK is pressed. It holds the last clicked button, or the
            // starting level if no button was clicked.
            Button btnOk = (Button) mEditColorLabelDialog.findViewById(R.id.btn_OK);
            btnOk.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {

                    // The chooser is dismissed before the progress dialog appears, so only one
                    // dialog is on screen.
                    mEditColorLabelDialog.dismiss();
                    String strText = getString(R.string.dialogLoading);
                    prog = ProgressDialog.show(PhotoDetailActivity.this, "", strText, false);
                    new Thread(new editColorLabel(String.valueOf(colorSelect),prog)).start();
                }
            });
            Button btnCancel = (Button) mEditColorLabelDialog.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    mEditColorLabelDialog.dismiss();
                }
            });
            mEditColorLabelDialog.show();

        }
    };
    
    /**
     * Runs on a background thread. It ensures the API exists, checks the shared controller,
     * acquires a session and checks again. It then calls editTitle with a new, empty
     * PhotoListData. A result of 0 stores the new title in photoItem; afterwards the progress
     * dialog is dismissed and the title handler redraws. If either check reports cancellation, the
     * method returns without calling the server, dismissing the dialog or posting an update.
     */
    private class editTitle implements Runnable {
        String newTitle = "";
        ProgressDialog progCreate = null;
        public editTitle(String newTitle,ProgressDialog prog) {
            this.newTitle = newTitle;
            this.progCreate = prog;
        }
        @Override
        public void run() {
            if(mPhotoStationAPI==null) {
                mPhotoStationAPI = new PhotoStationAPI(PhotoDetailActivity.this, SelServer);
            }
            
            if(!mCommandResultController.isCancelled()) {
                // reset is called after each check, so the next step starts from a cleared
                // controller.
                mCommandResultController.reset();
                SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
                if(!mCommandResultController.isCancelled()) {
                    
                    mCommandResultController.reset();
                    PhotoListData file = new PhotoListData();
                    int fileType = 0;
                    // Media type "video" is sent as fileType 1 and anything else as 0. Because the
                    // comparison is made on the constant, a null media type is also 0.
                    if ("video".equals(photoItem.getMediaType())) {
                        fileType = 1;
                    }
                    // Points cancelController at the shared controller again, so the API call can
                    // be cancelled through the same object the checks use.
                    cancelController.setObject(mCommandResultController);
                    int result = mPhotoStationAPI.editTitle(file,photoItem.getId(), newTitle, 
                            fileType, Constants.NOW_SELECT_POLICY, cancelController);
                    
                    // Only a result of 0 changes photoItem; any other value leaves it as before.
                    // The handler is posted in both cases.
                    if (result == 0) {
                        photoItem.setPictureTitle(newTitle);
                    } 
                    if(progCreate!=null)
                    progCreate.dismiss();
                    // The message carries no data, because the handler reads the new state from
                    // photoItem.
                    handlerUpdateTitle.sendEmptyMessage(0);
                }
            }
        }
    }
    /**
     * Follows the same sequence as editTitle, sending the level string "0" to "6" and storing it
     * with setColorLevel on success. handlerUpdateColorLevel then repaints the label.
     */
    private class editColorLabel implements Runnable {
        String newColorLabel = "0";
        ProgressDialog progCreate = null;
        public editColorLabel(String newColorLabel, ProgressDialog prog) {
            this.newColorLabel = newColorLabel;
            this.progCreate = prog;
        }
        @Override
        public void run() {
            if(mPhotoStationAPI==null) {
                mPhotoStationAPI = new PhotoStationAPI(PhotoDetailActivity.this, SelServer);
            }
            
            if(!mCommandResultController.isCancelled()) {
                mCommandResultController.reset();
                SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
                if(!mCommandResultController.isCancelled()) {
                    
                    mCommandResultController.reset();
                    PhotoListData file = new PhotoListData();
                    int fileType = 0;
                    if ("video".equals(photoItem.getMediaType())) {
                        fileType = 1;
                    }
                    cancelController.setObject(mCommandResultController);
                    int result = mPhotoStationAPI.editColorLabel(file,photoItem.getId(), newColorLabel, 
                            fileType, Constants.NOW_SELECT_POLICY, cancelController);
                    
                    if (result == 0) {
                        photoItem.setColorLevel(newColorLabel);
                    } 
                    if(progCreate!=null)
                    progCreate.dismiss();
                    handlerUpdateColorLevel.sendEmptyMessage(0);
                }
            }
        }
    }
    /**
     * Follows the same sequence as editTitle for the comment. On success it stores the comment
     * with setComment, and handlerUpdateDescription redraws it.
     */
    private class editDescription implements Runnable {
        String newDescription = "";
        ProgressDialog progCreate = null;
        public editDescription(String newDescription, ProgressDialog prog) {
            this.newDescription = newDescription;
            this.progCreate = prog;
        }
        @Override
        public void run() {
            if(mPhotoStationAPI==null) {
                mPhotoStationAPI = new PhotoStationAPI(PhotoDetailActivity.this, SelServer);
            }
            
            if(!mCommandResultController.isCancelled()) {
                mCommandResultController.reset();
                SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
                if(!mCommandResultController.isCancelled()) {
                    
                    mCommandResultController.reset();
                    PhotoListData file = new PhotoListData();
                    int fileType = 0;
                    if ("video".equals(photoItem.getMediaType())) {
                        fileType = 1;
                    }
                    cancelController.setObject(mCommandResultController);
                    int result = mPhotoStationAPI.editDescription(file,photoItem.getId(), newDescription, 
                            fileType, Constants.NOW_SELECT_POLICY, cancelController);
                    
                    if (result == 0) {
                        photoItem.setComment(newDescription);
                    } 
                    if(progCreate!=null)
                    progCreate.dismiss();
                    handlerUpdateDescription.sendEmptyMessage(0);
                }
            }
        }
    }
    
    /**
     * Follows the same sequence as editTitle, except that the stars are converted to the server
     * scale before sending. That converted string is what photoItem stores on success.
     */
    private class editRating implements Runnable {
        float newRating = 0;
        ProgressDialog progCreate = null;
        public editRating(float newRating, ProgressDialog prog) {
            this.newRating = newRating;
            this.progCreate = prog;
        }
        @Override
        public void run() {
            if(mPhotoStationAPI==null) {
                mPhotoStationAPI = new PhotoStationAPI(PhotoDetailActivity.this, SelServer);
            }
            
            if(!mCommandResultController.isCancelled()) {
                mCommandResultController.reset();
                SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
                if(!mCommandResultController.isCancelled()) {
                    
                    mCommandResultController.reset();
                    PhotoListData file = new PhotoListData();
                    int fileType = 0;
                    if ("video".equals(photoItem.getMediaType())) {
                        fileType = 1;
                    }
                    // The cast drops any fraction, so 3.5 stars becomes 3 and is sent as "60"; 0
                    // stars sends "0".
                    int ratingValue = (int)newRating;
                    String strRating = convertStarToRating(String.valueOf(ratingValue));
                    cancelController.setObject(mCommandResultController);
                    int result = mPhotoStationAPI.editRating(file,photoItem.getId(), strRating,
                            fileType, Constants.NOW_SELECT_POLICY, cancelController);
                    
                    if (result == 0) {
                        photoItem.setRating(strRating);
                    } 
                    if(progCreate!=null)
                    progCreate.dismiss();
                    
                    handlerUpdateRating.sendEmptyMessage(0);
                }
            }
        }
    }
    
    /**
     * Follows the same sequence as editTitle for the keywords. On success it stores them with
     * setKeywords, and handlerUpdateTag redraws them.
     */
    private class editTag implements Runnable {
        String newTag = "";
        ProgressDialog progCreate = null;
        public editTag(String newTag, ProgressDialog prog) {
            this.newTag = newTag;
            this.progCreate = prog;
        }
        @Override
        public void run() {
            if(mPhotoStationAPI==null) {
                mPhotoStationAPI = new PhotoStationAPI(PhotoDetailActivity.this, SelServer);
            }
            
            if(!mCommandResultController.isCancelled()) {
                mCommandResultController.reset();
                SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
                if(!mCommandResultController.isCancelled()) {
                    
                    mCommandResultController.reset();
                    PhotoListData file = new PhotoListData();
                    int fileType = 0;
                    if ("video".equals(photoItem.getMediaType())) {
                        fileType = 1;
                    }
                    cancelController.setObject(mCommandResultController);
                    int result = mPhotoStationAPI.editTag(file,photoItem.getId(), newTag, 
                            fileType, Constants.NOW_SELECT_POLICY, cancelController);
                    
                    if (result == 0) {
                        photoItem.setKeywords(newTag);
                    } 
                    if(progCreate!=null)
                    progCreate.dismiss();
                    handlerUpdateTag.sendEmptyMessage(0);
                }
            }
        }
    }
    
    // server ratings are 0-100 in steps of 20, shown as 0-5 stars
    private String convertRatingToStar(String rating){
        // An empty rating maps to "0", and so does any value off the five steps, such as "50". A
        // non-numeric string throws NumberFormatException. For example, "60" gives "3".
        String strRating = "";

        if(rating.isEmpty())
            strRating = "0";
        else
            switch(Integer.parseInt(rating)){
                case 20: strRating = "1"; break;
                case 40: strRating = "2"; break;
                case 60: strRating = "3"; break;
                case 80: strRating = "4"; break;
                case 100: strRating = "5"; break;
                default: strRating = "0";
            }

        return strRating;
    }
    
    /**
     * The inverse of convertRatingToStar: "3" gives "60". Anything outside 1-5, including "0",
     * gives "0", and a non-numeric input throws NumberFormatException.
     */
    private String convertStarToRating(String star){
        String strRating = "";
        switch(Integer.parseInt(star)){
            case 1: strRating = "20"; break;
            case 2: strRating = "40"; break;
            case 3: strRating = "60"; break;
            case 4: strRating = "80"; break;
            case 5: strRating = "100"; break;
            default: strRating = "0";
        }
        return strRating;
    }
    
    /**
     * Maps levels "1" to "6" to the select_ color resources and returns the resolved int color.
     * "0" and any string it does not know give select_white.
     */
    private int convertLabelToColor(String label){
        int color = getResources().getColor(R.color.select_white);
        if(label.equals("0"))
            color = getResources().getColor(R.color.select_white);
        else if(label.equals("1"))
            color = getResources().getColor(R.color.select_yellow);
        else if(label.equals("2"))
            color = getResources().getColor(R.color.select_red);
        else if(label.equals("3"))
            color = getResources().getColor(R.color.select_blue);
        else if(label.equals("4"))
            color = getResources().getColor(R.color.select_green);
        else if(label.equals("5"))
            color = getResources().getColor(R.color.select_brown);
        else if(label.equals("6"))
            color = getResources().getColor(R.color.select_purple);
        
        return color;
    }

    private String convertColorToLabel(String color) {
        String label = "0";
        if (color.equals(getResources().getColor(R.color.select_white))) {
            label = "0";
        } else if (color.equals(getResources().getColor(R.color.select_yellow))) {
            label = "1";
        } else if (color.equals(getResources().getColor(R.color.select_red))) {
            label = "2";
        } else if (color.equals(getResources().getColor(R.color.select_blue))) {
            label = "3";
        } else if (color.equals(getResources().getColor(R.color.select_green))) {
            label = "4";
        } else if (color.equals(getResources().getColor(R.color.select_brown))) {
            label = "5";
        } else if (color.equals(getResources().getColor(R.color.select_purple))) {
            label = "6";
        }
        return label;
    }
    /**
     * Applies fillPhotoInfo's color rule on the main thread after an edit: "0" or empty shows the
     * no-label drawable, and any other level shows its mapped color.
     */
    private Handler handlerUpdateColorLevel = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (!photoItem.getColorLevel().equals("0")&&!photoItem.getColorLevel().isEmpty()) {
                photoColorLabel.setBackgroundColor(convertLabelToColor(photoItem
                        .getColorLevel()));
            } else {
                photoColorLabel.setBackgroundResource(R.drawable.ic_color_label_no_l);
            }
        }
    };
}
