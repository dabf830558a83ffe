/*
 * Configures the shared About fragment for this app by supplying the software update and tutorial
 * fragments, the logo, the requirement file name and the license screen. init picks which about
 * items to show, depending on whether debug mode is enabled and a debug config exists. onResume
 * resets the inherited click counter when the log reporter setting differs from isLogEnable.
 * useCustomerPortal copies the server details from the host activity into the portal request, but
 * only when the activity implements QBU_INASDetailInfo.
 */
package com.zendavel.qphoto.setting;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.LicenseDeclareActivity;
import com.zendavel.qphoto.login.QphotoTutorialFragment;
import com.lanmetro.base.ui.activity.about.QBU_AboutFragment;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;
import com.lanmetro.customerportallibrary.support.QCP_CustomerPortal;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.LogReporter;

public class QphotoAboutFragment extends QBU_AboutFragment{

    @Override
    protected Fragment getSoftwareUpdateFragment() {
        return new SoftwareUpdateFragment();
    }

    @Override
    protected Class<?> getSoftwareUpdateClass() {
        return SoftwareUpdateFragment.class;
    }



    @Override
    protected Fragment getTutorialFragment() {
        return new QphotoTutorialFragment();
    }

    /**
     * Returning null here and from getLinkAppName leaves those values unset for the base class.
     */
    @Override
    protected String getDisclaimerAppendString() {
        return null;
    }


    @Override
    protected String getRequirementFileName() {
        return "requirement.html";
    }

    @Override
    protected String getLinkAppName() {
        return null;
    }

    @Override
    protected void showLicensePage() {
        Intent intent = new Intent();
        // With FLAG_ACTIVITY_CLEAR_TOP, an open license screen is brought forward and the
        // activities above it are cleared, instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(getContext(), LicenseDeclareActivity.class);
        this.startActivity(intent);
    }


    @Override
    protected int getLogoId() {
        return R.drawable.qphoto_about;
    }

    @Override
    protected Class<?> getTutorialClass() {
        return null;
    }


    @Override
    protected boolean init(ViewGroup container) {
        super.init(container);
        try {
            // The debug configuration adds item -1009 to the list
            if (DebugLog.isEnableDebugMode(getActivity(), false) && QnapDeviceIcon.getDebugConfig() != null) {
                setAboutItemsSupported(new int[]{-1000, -1001, -1002, -1007, -1003, -1004, -1005, -1006, -1010, -1009, -1011, -1012});
            }else{
                setAboutItemsSupported(new int[]{-1000, -1001, -1002, -1007, -1003, -1004, -1005, -1006, -1010, -1011, -1012});
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return true;
    }

    boolean isLogEnable= false;

    @Override
    public void onResume() {
        super.onResume();
            // The check runs only when the DEBUG_LOG string resource is exactly "true".
            if(getActivity().getString(R.string.DEBUG_LOG).equals("true")){
                if(LogReporter.getLogReorterEnabled(getActivity())!=isLogEnable){
                    // Reset the click counter when the log reporter state differs
                    nClickCounter=0;
                }
            }
    }

    @Override
    protected boolean useCustomerPortal(int type) {
        QCP_CustomerPortal customerPortal = new QCP_CustomerPortal(type);
        if(getActivity() instanceof QBU_INASDetailInfo){
            QBU_INASDetailInfo qbuInasDetailInfo = (QBU_INASDetailInfo)getActivity();
            customerPortal.setFirmware( qbuInasDetailInfo.getFirmwareVersion() );
            customerPortal.setNasModel( qbuInasDetailInfo.getNASModel() );
            customerPortal.setNasDisplay(qbuInasDetailInfo.getNASDisplay());
            customerPortal.setStationName( qbuInasDetailInfo.getStationName() );
            customerPortal.setStationVersion( qbuInasDetailInfo.getStationVersion() );
        }

        customerPortal.start(getContext());
        return true;
    }
}
