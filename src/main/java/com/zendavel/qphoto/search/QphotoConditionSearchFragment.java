/*
 * Runs a photo search screen: the spinner picks a search field, and the value comes either from
 * the keyword box or from a date, rating or color-label dialog. doSearch turns the field and value
 * into a query fragment such as "&mt=..." and saves it in lastSearch and in static Constants
 * fields. It then builds a result fragment that fits displayMode and the album-list flag, and
 * switchContent places it in the child container. Changing the view mode rebuilds the results from
 * the saved query. For the camera maker field, a background thread loads brand names into the
 * keyword box's autocomplete adapter on the main looper. onDetach clears the static search state.
 */
package com.zendavel.qphoto.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.CommonResource;
import com.zendavel.qphoto.common.PhotoStationAPI;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.QphotoBaseFragment;
import com.zendavel.qphoto.fragment.album.QphotoAlbumListFragment;
import com.zendavel.qphoto.fragment.folderview.QphotoFolderViewFragment;
import com.zendavel.qphoto.fragment.gridlist.QphotoGridListFragment;
import com.zendavel.qphoto.fragment.timelineview.QphotoTimelineViewFragment;
import com.zendavel.qphoto.uicomponent.MyCustomArrayAdapter;
import com.zendavel.qphoto.uicomponent.SpinnerTrigger;
import com.zendavel.qphoto.uicomponent.ViewModeAdapter;
import com.lanmetro.debugtools.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class QphotoConditionSearchFragment extends QphotoBaseFragment {

	/**
	 * Tag given to the result fragment each time switchContent replaces the child container.
	 */
	public static final String SEARCH_CHILD_FRAGMENT_TAG = "codition_search_child";
	/**
	 * When true, the spinner uses the album search array, and results are album list fragments
	 * instead of photo views.
	 */
	private boolean isAlbumList = false;
	private boolean isFolderView = false;
	/**
	 * Chooses the result view in doSearch: 2 is the timeline, 0 or 1 the grid list, 3 the folder
	 * view. init overwrites this with the argument, and a missing argument becomes 0.
	 */
	private int displayMode = 2;
	private int fileType = Constants.DISPLAY_FILETYPE;
	private int menuType = 0;
	private String albumId = "";
	private String albumName = "";
	private String nameId = "";
	private int albumProtection = 0;
	private Fragment mMainContent = null;
	private AutoCompleteTextView editKeyword = null;
	private Button btnClear = null;
	private LinearLayout searchBar = null;
	private SpinnerTrigger spinner;
	/**
	 * Query fragment of the last completed search, for example "&k=...". checkFragmentStatus
	 * reuses it when the view mode changes.
	 */
	private String lastSearch = "";
	// color label
	private Dialog mSearchColorLabelDialog = null;
	/**
	 * Index 0 to 6 of the checked color radio button. It lives in the fragment, so the dialog
	 * reopens on the last clicked color, even after a cancel.
	 */
	private int colorSelect = 0;
	private LinearLayout mColorLabelLinearLayout = null;
	// rating
	private Dialog mSearchRatingDialog = null;
	private RatingBar mRatingBar = null;
	/**
	 * Rating in the encoding CommonResource converts to and from a star count. It is kept between
	 * dialogs so the bar reopens at the last searched value.
	 */
	private String ratingSelect = "0";
	// date
	private Dialog mSearchDateDialog = null;
	/**
	 * Spinner position of the last search that set lastSearch. In doSearch, an empty keyword box
	 * keeps the previous query when this differs from the current field.
	 */
	private int lastSelect = 0;
	private RelativeLayout mDateFromHeader = null;
	private RelativeLayout mDateToHeader = null;
	private DatePicker mDatePickerFrom = null;
	private DatePicker mDatePickerTo = null;
	private TextView mTxtDateFromHeader = null;
	private TextView mTxtDateToHeader = null;
	/**
	 * Thread that loads camera brands. Starting a new load interrupts the one held here.
	 */
	private Thread mProcessThread = null;
	/**
	 * Autocomplete suggestions for the keyword box. getCameraBrandList replaces them with camera
	 * brand names.
	 */
	MyCustomArrayAdapter mAdapter = null;

	/**
	 * Packs every argument into the fragment's Bundle, which init reads back, so the values
	 * survive the system recreating the fragment.
	 */
	public static QphotoConditionSearchFragment newInstance(int MenuType, int DisplayMode, int FileType, boolean isAlbumList, boolean isFolderView, String albumId, String albumName, String nameId) {
		QphotoConditionSearchFragment f = new QphotoConditionSearchFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		DebugLog.log("newInstance doAction - displayMode:" + DisplayMode);
		DebugLog.log("newInstance doAction - fileType:" + FileType);
		DebugLog.log("newInstance doAction - menuType:" + MenuType);
		DebugLog.log("newInstance doAction - isAlbumList:" + isAlbumList);
		DebugLog.log("newInstance doAction - isFolderView:" + isFolderView);

		// Menu type 9 always uses display mode 1.
		args.putInt("displayMode", MenuType == 9 ? 1 : DisplayMode);
		args.putInt("fileType", FileType);
		args.putInt("menuType", MenuType);
		args.putBoolean("isAlbumList", isAlbumList);
		args.putBoolean("isFolderView", isFolderView);
		args.putString("albumId", albumId);
		args.putString("albumName", albumName);
		args.putString("nameId", nameId);
		f.setArguments(args);
		return f;
	}

	@Override
	protected int getIdFragmentContentLayout() {
		return R.layout.fragment_condition_search;
	}

	@Override
	protected boolean hasFragmentOptionsMenu() {
		return false;
	}

	@Override
	protected boolean init(ViewGroup containerView) {
		// Defaults here differ from the field initializers: an absent displayMode reads as 0, not
		// 2.
		displayMode = getArguments().getInt("displayMode", 0);
		fileType = getArguments().getInt("fileType", 0);
		menuType = getArguments().getInt("menuType", 0);
		isAlbumList = getArguments().getBoolean("isAlbumList", false);
		isFolderView = getArguments().getBoolean("isFolderView", false);
		albumId = getArguments().getString("albumId");
		albumName = getArguments().getString("albumName");
		nameId = getArguments().getString("nameId");

		// The action bar comes from the host's support action bar, so the title and up button set
		// below belong to the activity's bar.
		if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
			mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		}

		// Wires the spinner, the clear button and the keyword box before the screen is used. It
		// does nothing when no activity is attached.
		initUI(containerView);

		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setTitle(R.string.label04);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		return true;
	}

	@Override
	protected void deinit() {

	}

	@Override
	public String getActionBarTitleString() {
		return null;
	}

	@Override
	public String getActionBarSubtitleString() {
		return null;
	}

	@Override
	protected void doConfigurationChanged(Configuration newConfig) {
	}

	@Override
	protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	@Override
	protected void doPrepareOptionsMenu(Menu Menu) {

	}

	@Override
	protected boolean doOptionsItemSelected(MenuItem item) {
		return false;
	}

	/**
	 * Removes the current result fragment and runs the transaction at once, so it is gone before
	 * this returns. It returns false, which leaves the rest of back handling to the caller.
	 */
	@Override
	public boolean processBackPressed() {
		if (mMainContent != null) {
			getChildFragmentManager().beginTransaction().remove(mMainContent).commit();
			getChildFragmentManager().executePendingTransactions();
		}
		return false;
	}

	private void initUI(View containerView) {
		final AppCompatActivity mActivity = (AppCompatActivity) getActivity();
		if (mActivity != null) {
			spinner = (SpinnerTrigger) containerView.findViewById(R.id.search_spinner);
			int editWidth = 0;
			if (isAlbumList) {
				editWidth = (int) getResources().getDimension(R.dimen.search_spinner_collection_width);
			} else {
				editWidth = (int) getResources().getDimension(R.dimen.search_spinner_video_width);
			}

			// For photo searches, spinner positions match the cases in doSearch. Positions 1, 3
			// and 4 open the date, rating or color dialog, then empty and disable the keyword box,
			// because the value comes from the dialog. Every other position enables the box, and
			// position 5 also reloads the brand suggestions each time it is chosen.
			if (!isAlbumList) {
				String[] fiillist = getResources().getStringArray(R.array.search_arrays);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, fiillist);
				spinner.setAdapter(adapter);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView arg0, View arg1, int itemPos, long arg3) {
						if (itemPos == 1) {
							doSearchDate();
							clearEditKeyword();
							editKeyword.setEnabled(false);
						} else if (itemPos == 3) {
							doSearchRating();
							clearEditKeyword();
							editKeyword.setEnabled(false);
						} else if (itemPos == 4) {
							doSearchColorLabel();
							clearEditKeyword();
							editKeyword.setEnabled(false);
						} else {
							editKeyword.setEnabled(true);
							if (itemPos == 5) {
								getCameraBrandList();
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView arg0) {
						// do nothing
					}

				});
			} else {
				// The album search array gets no selection listener, so the keyword box stays
				// enabled for every album field.
				String[] fiillist = getResources().getStringArray(R.array.search_album_arrays);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, fiillist);
				spinner.setAdapter(adapter);
			}

			searchBar = (LinearLayout) containerView.findViewById(R.id.searchBar);
			// The view with id btnSearch acts as a clear button: clicking it empties the keyword
			// box, or shows a "no input" toast if the box is already empty.
			btnClear = (Button) containerView.findViewById(R.id.btnSearch);
			btnClear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v == btnClear) {
						String keyWord = editKeyword.getText().toString();
						if (Utils.isStringEmpty(keyWord)) {
							Toast.makeText(mActivity, getString(R.string.msgNoInput), Toast.LENGTH_SHORT).show();
						} else {
							editKeyword.setText("");
						}
					} else if (v == editKeyword) {
						DebugLog.log("===get input===");
					}
				}

			});
			// Drawn over the keyword box, hidden until text is typed (the TextWatcher below
			// toggles it) and sized to the spinner's height.
			btnClear.bringToFront();
			btnClear.setVisibility(View.GONE);
			btnClear.setHeight(spinner.getLayoutParams().height);

			editKeyword = (AutoCompleteTextView) containerView.findViewById(R.id.editKeyword);
			mAdapter = new MyCustomArrayAdapter(mActivity, R.layout.spinner_item_white);
			editKeyword.setAdapter(mAdapter);
			// Suggestions appear after a single typed character.
			editKeyword.setThreshold(1);
			editKeyword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean arg1) {
					// Selecting all on focus lets the next keystroke replace the previous keyword.
					if (v.hasFocus()) {
						((EditText) v).selectAll();
					}
				}
			});

			editKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// A hardware Enter comes again on key up; the key down has searched already.
					if (actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_UP) {
						return true;
					}
					// Both the keyboard's search action and a hardware Enter key-down hide the
					// soft keyboard, then run the empty-input check and the search.
					if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
						InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						checkSearchInput();
						return true;
					}
					return false;
				}
			});
			editKeyword.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Shows the clear button only while the box holds text.
					if (s.length() == 0) {
						btnClear.setVisibility(View.GONE);
					} else {
						btnClear.setVisibility(View.VISIBLE);
					}
				}

			});
			// Starts on position 0, the first entry in the spinner array.
			spinner.setSelection(0);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Resets the static search state so later screens do not pick up this screen's query.
		Constants.IN_ACTION_MODE = 0;
		Constants.ACTION_SEARCH_KEYWORD = "";
		Constants.SEARCH_KEYWORD = "";
	}

	// color label
	private void doSearchColorLabel() {
		// The previous dialog is dismissed and dropped before a new one is built from the layout,
		// so only one color dialog exists at a time.
		final AppCompatActivity mActivity = (AppCompatActivity) getActivity();
		if (mActivity != null) {
			if (mSearchColorLabelDialog != null) {
				mSearchColorLabelDialog.dismiss();
				mSearchColorLabelDialog = null;
			}
			LayoutInflater factory = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View customDialogView = factory.inflate(R.layout.colorlabel_edit_dialog, null);

			mSearchColorLabelDialog = new Dialog(mActivity);
			mSearchColorLabelDialog.setContentView(customDialogView);
			mSearchColorLabelDialog.setTitle(R.string.edit_photo_colorlabel);
			mSearchColorLabelDialog.setCancelable(true);
			final RadioButton colorBtn0 = (RadioButton) mSearchColorLabelDialog.findViewById(R.id.radio_btn0);
			final RadioButton colorBtn1 = (RadioButton) mSearchColorLabelDialog.findViewById(R.id.radio_btn1);
			final RadioButton colorBtn2 = (RadioButton) mSearchColorLabelDialog.findViewById(R.id.radio_btn2);
			final RadioButton colorBtn3 = (RadioButton) mSearchColorLabelDialog.findViewById(R.id.radio_btn3);
			final RadioButton colorBtn4 = (RadioButton) mSearchColorLabelDialog.findViewById(R.id.radio_btn4);
			final RadioButton colorBtn5 = (RadioButton) mSearchColorLabelDialog.findViewById(R.id.radio_btn5);
			final RadioButton colorBtn6 = (RadioButton) mSearchColorLabelDialog.findViewById(R.id.radio_btn6);

			// Checks the button for the remembered color. Any value outside 0 to 6 falls back to
			// button 0 and resets colorSelect to 0.
			switch (colorSelect) {
				case 0: {
					colorBtn0.setChecked(true);
					colorSelect = 0;
					break;
				}

				case 1: {
					colorBtn1.setChecked(true);
					colorSelect = 1;
					break;
				}

				case 2: {
					colorBtn2.setChecked(true);
					colorSelect = 2;
					break;
				}

				case 3: {
					colorBtn3.setChecked(true);
					colorSelect = 3;
					break;
				}

				case 4: {
					colorBtn4.setChecked(true);
					colorSelect = 4;
					break;
				}

				case 5: {
					colorBtn5.setChecked(true);
					colorSelect = 5;
					break;
				}

				case 6: {
					colorBtn6.setChecked(true);
					colorSelect = 6;
					break;
				}

				default: {
					colorBtn0.setChecked(true);
					colorSelect = 0;
					break;
				}
			}

			// Each button's click records its index and unchecks the other six by hand, so exactly
			// one stays checked.
			colorBtn0.setOnClickListener(new View.OnClickListener() {
				@Override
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

			colorBtn1.setOnClickListener(new View.OnClickListener() {
				@Override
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

			colorBtn2.setOnClickListener(new View.OnClickListener() {
				@Override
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

			colorBtn3.setOnClickListener(new View.OnClickListener() {
				@Override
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

			colorBtn4.setOnClickListener(new View.OnClickListener() {
				@Override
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

			colorBtn5.setOnClickListener(new View.OnClickListener() {
				@Override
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

			colorBtn6.setOnClickListener(new View.OnClickListener() {
				@Override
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

			// The confirm button is relabelled with the search label. It sends the index as a
			// decimal string, so color 3 becomes "3", which doSearch at spinner position 4 turns
			// into "&l=3".
			Button btnOk = (Button) mSearchColorLabelDialog.findViewById(R.id.btn_OK);
			btnOk.setText(R.string.label04);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSearchColorLabelDialog.dismiss();
					doSearch(String.valueOf(colorSelect));
				}
			});

			Button btnCancel = (Button) mSearchColorLabelDialog.findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSearchColorLabelDialog.dismiss();
				}
			});

			mSearchColorLabelDialog.show();
		}
	}

	// date search
	private void doSearchDate() {
		// Both pickers and both header labels start at the current date. The headers use dashes,
		// but the query built on confirm uses slashes.
		final AppCompatActivity mActivity = (AppCompatActivity) getActivity();
		if (mActivity != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Calendar c = Calendar.getInstance();
			String currentDateandTime = format.format(c.getTime());

			if (mSearchDateDialog != null) {
				mSearchDateDialog.dismiss();
				mSearchDateDialog = null;
			}
			LayoutInflater factory = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View customDialogView = factory.inflate(R.layout.date_search_dialog, null);

			mSearchDateDialog = new Dialog(mActivity);
			mSearchDateDialog.setContentView(customDialogView);
			mSearchDateDialog.setTitle(R.string.search_photo_date);
			mSearchDateDialog.setCancelable(true);

			mDatePickerFrom = (DatePicker) mSearchDateDialog.findViewById(R.id.datePicker_from);
			// Keeps the header in step with the picker. monthOfYear is zero-based, so index 0
			// shows as month 01.
			mDatePickerFrom.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					if (mTxtDateFromHeader != null) {
						mTxtDateFromHeader.setText(String.format("%04d", year) + "-" + String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%02d", dayOfMonth));
					}
				}
			});

			mDatePickerTo = (DatePicker) mSearchDateDialog.findViewById(R.id.datePicker_to);
			mDatePickerTo.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					if (mTxtDateToHeader != null) {
						mTxtDateToHeader.setText(String.format("%04d", year) + "-" + String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%02d", dayOfMonth));
					}
				}
			});

			mTxtDateFromHeader = (TextView) mSearchDateDialog.findViewById(R.id.date_from_info);
			mTxtDateToHeader = (TextView) mSearchDateDialog.findViewById(R.id.date_to_info);
			mTxtDateFromHeader.setText(currentDateandTime);
			mTxtDateToHeader.setText(currentDateandTime);

			mDateFromHeader = (RelativeLayout) mSearchDateDialog.findViewById(R.id.date_from_header);
			mDateToHeader = (RelativeLayout) mSearchDateDialog.findViewById(R.id.date_to_header);
			// Tapping a header shows or hides its picker. On hiding, the header is refreshed from
			// the picker's current date.
			mDateFromHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mDatePickerFrom.isShown()) {
						mDatePickerFrom.setVisibility(View.GONE);
						if (mTxtDateFromHeader != null) {
							mTxtDateFromHeader.setText(String.format("%04d", mDatePickerFrom.getYear()) + "-"
							                           + String.format("%02d", (mDatePickerFrom.getMonth() + 1)) + "-"
							                           + String.format("%02d", mDatePickerFrom.getDayOfMonth()));
						}
					} else {
						mDatePickerFrom.setVisibility(View.VISIBLE);
					}
				}
			});

			mDateToHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mDatePickerTo.isShown()) {
						mDatePickerTo.setVisibility(View.GONE);
						if (mTxtDateToHeader != null) {
							mTxtDateToHeader.setText(String.format("%04d", mDatePickerTo.getYear()) + "-"
							                         + String.format("%02d", (mDatePickerTo.getMonth() + 1)) + "-"
							                         + String.format("%02d", mDatePickerTo.getDayOfMonth()));
						}
					} else {
						mDatePickerTo.setVisibility(View.VISIBLE);
					}
				}
			});

			Button btnOk = (Button) mSearchDateDialog.findViewById(R.id.btn_OK);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds "from - to" with zero-padded parts, such as "yyyy/MM/dd -
					// yyyy/MM/dd". The order of the two dates is not checked. doSearch encodes
					// this: slashes become %2F and the spaced dash becomes %20-%20.
					mSearchDateDialog.dismiss();
					String year = String.valueOf(mDatePickerFrom.getYear());
					String month = coverDate(mDatePickerFrom.getMonth() + 1);
					String day = coverDate(mDatePickerFrom.getDayOfMonth());
					String newFromDate = year +
									   "/" +
									   month +
									   "/" +
									   day;
					year = String.valueOf(mDatePickerTo.getYear());
					month = coverDate(mDatePickerTo.getMonth() + 1);
					day = coverDate(mDatePickerTo.getDayOfMonth());
					String newToDate = year +
									 "/" +
									 month +
									 "/" +
									 day;
					String searchDate = newFromDate + " - " + newToDate;
					doSearch(searchDate);
				}
			});

			Button btnCancel = (Button) mSearchDateDialog.findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSearchDateDialog.dismiss();
				}
			});

			mSearchDateDialog.show();
		}
	}

	// rating
	private void doSearchRating() {
		// As in the other dialogs, any earlier rating dialog is dismissed and replaced.
		final AppCompatActivity mActivity = (AppCompatActivity) getActivity();
		if (mActivity != null) {
			if (mSearchRatingDialog != null) {
				mSearchRatingDialog.dismiss();
				mSearchRatingDialog = null;
			}
			LayoutInflater factory = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View customDialogView = factory.inflate(R.layout.ratingbar_edit_dialog, null);
			mSearchRatingDialog = new Dialog(mActivity);
			mSearchRatingDialog.setContentView(customDialogView);
			mSearchRatingDialog.setTitle(R.string.edit_photo_rating);
			mSearchRatingDialog.setCancelable(true);

			mRatingBar = (RatingBar) mSearchRatingDialog.findViewById(R.id.dialog_ratingbar);
			// The stored rating is converted to a star count and parsed as a float for the bar.
			// Layer 2 of the bar's drawable is tinted with a fixed color, applied over its source.
			float ratingFloat = Float.parseFloat(CommonResource.convertRatingToStar(ratingSelect));
			LayerDrawable stars = (LayerDrawable) mRatingBar.getProgressDrawable();
			stars.getDrawable(2).setColorFilter(0xffffff00, PorterDuff.Mode.SRC_ATOP);
			mRatingBar.setRating(ratingFloat);

			Button btnOk = (Button) mSearchRatingDialog.findViewById(R.id.btn_OK);
			btnOk.setText(R.string.label04);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSearchRatingDialog.dismiss();
					// The chosen stars are cut to a whole number and converted back to the rating
					// encoding. That value is remembered and becomes the "&m=" value without URL
					// encoding.
					int ratingValue = (int) mRatingBar.getRating();
					ratingSelect = CommonResource.convertStarToRating(String.valueOf(ratingValue));
					doSearch(ratingSelect);
				}
			});

			Button btnCancel = (Button) mSearchRatingDialog.findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSearchRatingDialog.dismiss();
				}
			});

			mSearchRatingDialog.show();
		}
	}

	/**
	 * Saves the raw keyword in Constants.SEARCH_KEYWORD, then builds lastSearch from the spinner
	 * position. Position 0 uses "&mt=", 1 "&r=", 2 "&k=", 3 "&m=", 4 "&l=" and 5 "&maker=". Text
	 * values are URL-encoded with replaceBlank applied, while rating, color and album keywords are
	 * inserted as they are. The query is published to Constants.ACTION_SEARCH_KEYWORD, and a
	 * result fragment matching the mode is swapped in.
	 */
	private void doSearch(String keyWord) {
		int selectItem = 0;
		Constants.SEARCH_KEYWORD = keyWord;
		getString(R.string.dialogLoading);

		try {
			selectItem = spinner.getSelectedItemPosition();
			switch (selectItem) {
				case 0:
					if (isAlbumList) { //collection
						lastSearch = "&mt=" + keyWord;
						lastSelect = 0;
					} else {
						// Keeps the previous query when the box is empty and the last search used
						// another field. For example, after a date search (lastSelect 1), the user
						// switches the spinner to 0 and changes the view mode. doSearch then runs
						// with an empty box, so lastSearch stays "&r=...".
						if (!(editKeyword.getText().toString().equals("") && lastSelect != 0)) {
							String fileName = replaceBlank(URLEncoder.encode(keyWord, "UTF-8"));
							lastSearch = "&mt=" + fileName;
							lastSelect = 0;
						}
					}
					break;

				case 1:
					String filedate = replaceBlank(URLEncoder.encode(keyWord, "UTF-8"));
					lastSearch = "&r=" + filedate;
					lastSelect = 1;
					break;

				case 2:
					if (!(editKeyword.getText().toString().equals("") && lastSelect != 2)) {
						String path = replaceBlank(URLEncoder.encode(keyWord, "UTF-8"));
						lastSearch = "&k=" + path;
						lastSelect = 2;
					}
					break;

				case 3:
					// Rating and color values go into the query unencoded, and the keyword box is
					// emptied.
					lastSearch = "&m=" + keyWord;
					editKeyword.setText("");
					lastSelect = 3;
					break;

				case 4:
					lastSearch = "&l=" + keyWord;
					editKeyword.setText("");
					lastSelect = 4;
					break;

				case 5:
					lastSearch = "&maker=" + replaceBlank(URLEncoder.encode(keyWord, "UTF-8"));
					lastSelect = 5;
					break;

				default:
					break;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Constants.ACTION_SEARCH_KEYWORD = lastSearch;

		Fragment newContent = null;
		// For album lists, only menu types 4 and 5 create a fragment. Any other type leaves
		// newContent null, which switchContent ignores, so the old results stay. For photos, an
		// unlisted displayMode has the same effect. The timeline case also publishes the album id
		// and name through Constants.
		if (isAlbumList) {
			if (menuType == 4) {
				newContent = new QphotoAlbumListFragment(false);
				((QphotoAlbumListFragment) newContent).setKeyword(lastSearch);
			} else if (menuType == 5) {
				newContent = new QphotoAlbumListFragment(true);
				((QphotoAlbumListFragment) newContent).setKeyword(lastSearch);
			}
		} else {
			if (displayMode == 2) {
				newContent = new QphotoTimelineViewFragment(albumId, albumName, nameId, 0, "", fileType);
				((QphotoTimelineViewFragment) newContent).setSearchAction(lastSearch);
				Constants.ALBUMID=albumId;
				Constants.ALBUMNAME=albumName;
			} else if (displayMode == 0 || displayMode == 1) {
				newContent = new QphotoGridListFragment(displayMode, fileType, menuType, albumId, "", nameId, lastSearch, 0, "");
			} else if (displayMode == 3) {
				newContent = new QphotoFolderViewFragment(menuType, lastSearch);
			}
		}
		switchContent(newContent, true);
	}

	/**
	 * A null fragment is ignored. The date filter flag is on only when a timeline is shown. The
	 * new fragment replaces the child container's content and is added to the child back stack.
	 * mMainContent records it so processBackPressed can remove it. busyCursor is not read.
	 */
	public void switchContent(Fragment fragment, boolean busyCursor) {
		if (fragment != null) {
			if (fragment instanceof QphotoTimelineViewFragment) {
				CommonResource.shouldDateFilterVisible = true;
			} else {
				CommonResource.shouldDateFilterVisible = false;
			}
			DebugLog.log("ConditionSearch Fragment, current content is " + mMainContent);
			getChildFragmentManager().beginTransaction().replace(R.id.search_content_frame, fragment, SEARCH_CHILD_FRAGMENT_TAG).addToBackStack(null).commit();
			mMainContent = fragment;
		}
	}

	/**
	 * Lets callers change the view mode and rebuild the results from lastSearch without running
	 * doSearch again.
	 */
	public void setSearchContentViewStyle(int currentDisplayMode) {
		displayMode = currentDisplayMode;
		checkFragmentStatus();
	}

	/**
	 * Only modes 2, 0 and 1 build a fragment. Mode 3 or any other value gives null, which leaves
	 * the current results shown. Unlike doSearch, this passes albumName and albumProtection to the
	 * grid list.
	 */
	private void checkFragmentStatus() {
		Fragment newContent = null;
		if (displayMode == 2) {
			newContent = new QphotoTimelineViewFragment(albumId, albumName, nameId, 0, "", fileType);
			((QphotoTimelineViewFragment) newContent).setSearchAction(lastSearch);
		} else if (displayMode == 0 || displayMode == 1) {
			newContent = new QphotoGridListFragment(displayMode, fileType, menuType, albumId, albumName, nameId, lastSearch, albumProtection, "");
		}
		switchContent(newContent, true);
	}

	/**
	 * Returns true only when the keyword is non-empty by Utils.isStringEmpty and a search was
	 * started. For empty input, it shows a toast if an activity is attached.
	 */
	private boolean checkSearchInput() {
		boolean blSearch = false;
		String keyWord = editKeyword.getText().toString();

		if (Utils.isStringEmpty(keyWord)) {
			if (getActivity() != null) {
				Toast.makeText(getActivity(), getString(R.string.msgNoInput), Toast.LENGTH_SHORT).show();
			}
		} else {
			doSearch(keyWord);
			blSearch = true;

		}

		return blSearch;
	}

	/**
	 * Skips setText on an already empty box, so no text-change callback fires for nothing.
	 */
	private void clearEditKeyword() {
		if(editKeyword.getText().length() > 0){
			editKeyword.setText("");
		}
	}

	/**
	 * URLEncoder uses form encoding, turning spaces into '+'. This changes them to %20, so "my
	 * cat" goes from "my+cat" to "my%20cat". A typed plus was already encoded as %2B, so it is not
	 * affected.
	 */
	public static String replaceBlank(String str) {
		if (str.contains("+")) {
			str = str.replace("+", "%20");
		}
		return str;
	}

	// convert month_date if < 10
	public String coverDate(int date) {
		String retData = String.valueOf(date);
		if (date < 10) {
			retData = "0" + date;
		}
		return retData;
	}

	/**
	 * Any earlier load thread is interrupted before a new one starts. The brand list is filled by
	 * PhotoStationAPI on the worker thread. If no API instance exists, nothing is posted and the
	 * suggestions stay as they were.
	 */
	public void getCameraBrandList() {
		if (mProcessThread != null) {
			mProcessThread.interrupt();
		}
		mProcessThread = new Thread(new Runnable() {

			@Override
			public void run() {
				QtsHttpCancelController mCancelController = new QtsHttpCancelController();
				final ArrayList<String> CameraBrandList = new ArrayList<String>();
				PhotoStationAPI mPhotoStationApi = CommonResource.getPhotoStationAPI();
				if (mPhotoStationApi != null) {
					mPhotoStationApi.getCameraBrand(CameraBrandList, mCancelController);
					Handler UIHandler = new Handler(Looper.getMainLooper());
					UIHandler.post(new Runnable() {
						@Override
						public void run() {
							// Brands replace whatever the adapter already holds. This runs
							// on the main looper because adapter changes must happen on the UI
							// thread.
							mAdapter.clear();
							mAdapter.addAll(CameraBrandList);
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
		mProcessThread.start();
	}

	public void createViewModeDialog() {
		// Lists the view modes in a dialog that closes on a touch outside or after a choice.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.widget_view_mode, null);
		final ViewModeAdapter adapter = new ViewModeAdapter(getActivity(), false);
		ListView viewModeList = (ListView) view.findViewById(R.id.listItem);
		viewModeList.setAdapter(adapter);

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.view_mode_menu);
		dialog.setView(view);
		final AlertDialog alertDialog = dialog.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
		viewModeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			                                    @Override
			                                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				                                    // List positions 0 to 3 map to modes 2, 0, 1 and 3.
				                                    // Any other position leaves displayMode unchanged.
				                                    if (position == 0) {
					                                    displayMode = 2;
				                                    } else if (position == 1) {
					                                    displayMode = 0;
				                                    } else if (position == 2) {
					                                    displayMode = 1;
				                                    } else if (position == 3) {
					                                    displayMode = 3;
				                                    }
				                                    // The chosen mode is stored in both static
				                                    // display-mode fields.
				                                    Constants.NO_FOLFERVIREW_DISPLAY_MODE = displayMode;
				                                    Constants.HAS_FOLFERVIREW_DISPLAY_MODE = displayMode;
				                                    // Album lists rebuild from lastSearch through
				                                    // checkFragmentStatus. Photo searches rerun doSearch
				                                    // with the last raw keyword, so both the query and
				                                    // the result fragment are rebuilt for the new mode.
				                                    if (isAlbumList) {
					                                    checkFragmentStatus();
				                                    } else {
					                                    doSearch(Constants.SEARCH_KEYWORD);
				                                    }

				                                    alertDialog.dismiss();
			                                    }
		                                    }

		);
	}
}
