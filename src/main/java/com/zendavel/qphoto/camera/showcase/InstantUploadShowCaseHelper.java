/*
 * Guides the user through an instant-upload tutorial made of ShowcaseView overlays and keeps track
 * of progress as an int in the "qphoto_preferences" SharedPreferences file, stored under one key.
 * shouldDisplayShowcase reads that int and allows only the step numbered one past it. The showcase
 * builders write 1, 2 or 4 from their event listeners, so each step that is shown unlocks the next
 * one. The camera chain passes control to the settings-button showcase when it hides. The
 * first-back showcase leaves all event handling to the listener its caller passes in. Every
 * builder hides the overlay's default button and returns the view so the caller can hold or
 * dismiss it.
 */
package com.zendavel.qphoto.camera.showcase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.github.amlcurran.showcaseview.targets.ViewTargetWithShift;
import com.zendavel.qphoto.R;

public class InstantUploadShowCaseHelper
{

    /**
     * Key of the stored progress int. A missing value reads as 0, which means no step has been
     * shown yet.
     */
    public static final String PREFERENCE_SHOWCASE_INSTANT_UPLOAD_CHAIN = "preference_instant_upload_showcase_view";

    /**
     * Step numbers that callers compare against the stored progress. This class writes 1 when the
     * floating-button showcase hides, 2 when the settings-button showcase shows and 4 when the
     * finish showcase shows.
     */
    public static final int SHOW_CASE_FLOATING_BTN = 0x00000001;
    public static final int SHOW_CASE_CAMERA_VIEW_SHUTTER_BTN = 0x00000002;
    public static final int SHOW_CASE_VIDEO_INSTANT_UPLOAD_FAKE_GRAPH = 0x00000003;
    public static final int SHOW_CASE_VIDEO_INSTANT_UPLOAD_FINISHED = 0x00000004;

    // Only the step directly following the last shown one may be displayed
    public static boolean shouldDisplayShowcase(Context context, int currentChainId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE);
        int currentStatus = sharedPreferences.getInt(PREFERENCE_SHOWCASE_INSTANT_UPLOAD_CHAIN, 0);
        // The two tests together mean currentChainId must equal stored + 1. With 1 stored, id 2
        // passes, while id 1 (already shown) and id 3 (skips a step) fail. With nothing stored,
        // only id 1 passes.
        if( (currentChainId > currentStatus) && ((currentChainId - currentStatus) == 1)){
            return true;
        }
        return false;
    }

    public static ShowcaseView showFloatingBtnShowcase(final Activity activity, View floatingBtn) {
        ShowcaseView demo = new ShowcaseView.Builder(activity)
                .setTarget(new ViewTarget(floatingBtn))
                .setContentTitle(R.string.str_take_photo_or_video)
                .setContentText(R.string.str_instant_upload_guide_1)
                .determineShowcaseRadiusByTargetView(true)
                .setShowcaseEventListener(new SimpleShowcaseEventListener(){
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        // Writing 1 on hide rather than on show means the first step counts as
                        // done only after the user dismisses it. commit writes synchronously, so a
                        // shouldDisplayShowcase call right after this sees the new value.
                        activity.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).edit().putInt(PREFERENCE_SHOWCASE_INSTANT_UPLOAD_CHAIN, 1).commit();
                    }
                })
                .avoidClickPenetrate(true)
                .setCenterText(true)
                .withMaterialShowcase()
                .hideOnTouchOutside()
                .setIndicateIcon(R.drawable.quick_start_arror_down_r, 1)
                .build();
        // Removes the overlay's default button, so hideOnTouchOutside is the way the user
        // dismisses it.
        demo.hideButton();
        return demo;
    }

    /**
     * No target is set, so the text appears centred with no view highlighted. isPhoto selects
     * guide text 2 for photos and guide text 3 otherwise.
     */
    public static ShowcaseView showCameraShowcaseChain(final Activity activity, boolean isPhoto, final View camera_setting_btn){
        ShowcaseView demo = new ShowcaseView.Builder(activity)
                .setContentText((isPhoto)?R.string.str_instant_upload_guide_2:R.string.str_instant_upload_guide_3)
                .withMaterialShowcase()
                .setShowcaseEventListener(new SimpleShowcaseEventListener(){
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        // Starts the settings-button step as soon as this one hides. That second
                        // ShowcaseView is not handed back to the caller.
                        showCameraSettingButtonShowcase(activity, camera_setting_btn);
                    }
                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {

                    }
                })
                .setCenterText(true)
                .hideOnTouchOutside()
                .build();
        demo.hideButton();
        return demo;
    }

    public static ShowcaseView showCameraSettingButtonShowcase(final Activity activity, View cameraSettingBtn){
        ShowcaseView demo = new ShowcaseView.Builder(activity)
                .setContentText(R.string.str_instant_upload_guide_6)
                .setTarget(new ViewTargetWithShift(cameraSettingBtn, 0, 0))
                .setIndicateIcon(R.drawable.quick_start_arror_up_r, 3)
                .withMaterialShowcase()
                .setShowcaseEventListener(new SimpleShowcaseEventListener(){
                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        // Progress becomes 2 as soon as this overlay appears, so a check for step
                        // 2 passes once and is blocked from then on.
                        activity.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).edit().putInt(PREFERENCE_SHOWCASE_INSTANT_UPLOAD_CHAIN, 2).commit();
                    }
                })
                .showEraseRegion(true)
                .determineShowcaseRadiusByTargetView(true)
                .hideOnTouchOutside()
                .build();
        demo.hideButton();
        return demo;
    }
    public static ShowcaseView showFirstBackFromCameraShowcase(final Activity activity, int chainId, View anchorView, OnShowcaseEventListener onShowcaseEventListener){
        // Without an anchor no overlay is built and null is returned, so callers must check the
        // result.
        if(anchorView == null){
            return null;
        }
        // 48dp converted to pixels for the current screen. At density 2.0 this is 96px, so the
        // target is shifted by 48px horizontally.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, activity.getResources().getDisplayMetrics());
        ShowcaseView demo = new ShowcaseView.Builder(activity)
                .setTarget(new ViewTargetWithShift(anchorView, width/2, 0))
                .setIndicateIcon(R.drawable.quick_start_arror_up_l , 3)
                .setContentTitle(R.string.str_instant_upload_guide_tittle1)
                .setContentText(R.string.str_instant_upload_guide_4)
                .setShowcaseEventListener(onShowcaseEventListener)
                .withMaterialShowcase()
                .showEraseRegion(false)
                .hideOnTouchOutside()
                .build();
        demo.hideButton();
        demo.forceTextPosition(3);
        return demo;
    }

    public static ShowcaseView showUploadCompleteFinishShowCase(final Activity activity, View anchorView){
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, activity.getResources().getDisplayMetrics());
        ShowcaseView demo = new ShowcaseView.Builder(activity)
                .setTarget(new ViewTargetWithShift(anchorView, width/2, -width/2))
                .setIndicateIcon(R.drawable.quick_start_arror_up_l , 3)
                .setShowcaseEventListener(new SimpleShowcaseEventListener(){
                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        // Writes 4, the last step number, so shouldDisplayShowcase rejects all
                        // four steps afterwards: only id 5 would equal 4 + 1.
                        activity.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).edit().putInt(PREFERENCE_SHOWCASE_INSTANT_UPLOAD_CHAIN, 4).commit();
                    }
                })
                .setContentTitle(R.string.str_instant_upload_guide_tittle2)
                .setContentText(R.string.str_instant_upload_guide_5)
                .withMaterialShowcase()
                .hideOnTouchOutside()
                .build();
        demo.hideButton();
        demo.forceTextPosition(3);
        return demo;
    }
}
