/*
 * Keeps the device's most recent location fix for camera use. startLocationDetect requests
 * periodic updates under a fine-accuracy, low-power Criteria and seeds the cache from the best
 * enabled provider's last known fix. The inner listener then overwrites the cache on every update.
 * getLatestLocation hands the cached fix out but discards it once it is more than 60 s old, and
 * endLocationDetect removes the updates and clears the state. Every read and write of the cached
 * fix goes through updateLock, and convertLatLngToDMS is a separate static helper that formats a
 * coordinate as an EXIF-style rational string.
 */
package com.lanmetro.camera2lib.sensor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.math.BigDecimal;

import androidx.core.app.ActivityCompat;

import com.lanmetro.debugtools.DebugLog;

public class  CameraLocationHelper
{
    /**
     * Created on the first getInstance call and reused after that; endLocationDetect clears the
     * instance's fields but keeps the instance.
     */
    private static CameraLocationHelper mInstance;

    private CameraLocationHelper()
    {
        // One Criteria serves both the update request and the getBestProvider lookup that seeds
        // the cache.
        mLocationCriteria = new Criteria();
        mLocationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        mLocationCriteria.setAltitudeRequired(false);
        mLocationCriteria.setBearingRequired(false);
        mLocationCriteria.setCostAllowed(false);
        mLocationCriteria.setPowerRequirement(Criteria.POWER_LOW);
    }
    public static  CameraLocationHelper getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new CameraLocationHelper();
        }
        return mInstance ;
    }
    Context mContext;
    LocationManager mManager;
    CameraLocationListener mListener;
    Criteria mLocationCriteria;


    public boolean startLocationDetect(Context context)
    {
        boolean ret = true;
        // The application context is stored instead of the caller's, so the long-lived singleton
        // does not keep an Activity reachable.
        mContext = context.getApplicationContext();

        if(mManager==null)
        {
            mManager= (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        }

        // Either fine or coarse permission is enough; with neither, the manager is dropped and
        // false is returned before any request is made.
        if ((ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
        {
            mManager =null;
            return false;
        }

        if(mManager != null)
        {
            // An existing listener is reused, so repeated start calls re-request updates for the
            // same listener object instead of adding a second one.
            if(mListener==null)
            {
                mListener = new CameraLocationListener();
            }
            synchronized (updateLock)
            {
                // Updates arrive at most every 5000 ms or 10 m on the main looper, so
                // onLocationChanged runs on the main thread and contends with getLatestLocation
                // only through updateLock.
                mManager.requestLocationUpdates(5000, 10, mLocationCriteria, mListener, Looper.getMainLooper());
                try
                {
                    // The cache is seeded only when empty, so a fresher fix already delivered is
                    // not replaced by an older last-known one. Failures here, such as no enabled
                    // provider matching, are caught so the update request above stays active.
                    if(mLatestLocation == null)
                    {
                        mLatestLocation = mManager.getLastKnownLocation(mManager.getBestProvider(mLocationCriteria, true));
                    }
                    if(mLatestLocation != null)
                    {
                        log("Criteria filtered location:" + mLatestLocation.toString());
                    }
                }            catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

        }
        else
        {
            ret = false;
        }


        return ret;
    }
    public void endLocationDetect()
    {
        // Does nothing if start never got a manager, for example after a failed permission check.
        if(mManager!=null)
        {
            if(mListener!=null)
            {
                mManager.removeUpdates(mListener);
                mListener = null;
            }
            mManager = null;
            mContext = null;
            synchronized (updateLock)
            {
                mLatestLocation = null;
            }
        }
    }
    Location mLatestLocation;

    /**
     * Maximum age in milliseconds of a cached fix.
     */
    private long LOCATION_TIMED_OUT = 60000;
    public Location getLatestLocation()
    {
        synchronized (updateLock)
        {
            long now = System.currentTimeMillis();
            // Age is wall-clock time minus Location.getTime. For example, a fix stamped 70 000 ms
            // ago exceeds 60 000, so it is cleared and callers get null until the listener
            // delivers a new fix.
            if(mLatestLocation != null && (now - mLatestLocation.getTime()) > LOCATION_TIMED_OUT)
            {
                mLatestLocation = null;
                log("location out of sync");
            }
            if(mLatestLocation != null) {
                log("getLatestLocation " + mLatestLocation.toString());
            }
            return mLatestLocation;
        }
    }
    class CameraLocationListener implements LocationListener
    {

        @Override
        public void onLocationChanged(Location location)
        {
            synchronized (updateLock)
            {
                mLatestLocation = location;
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle)
        {

        }

        @Override
        public void onProviderEnabled(String s)
        {

        }

        @Override
        public void onProviderDisabled(String s)
        {

        }
    }

    /**
     * Guards mLatestLocation between the main-thread listener and callers on other threads.
     */
    private volatile Object updateLock= new Object();

    /**
     * Sign is dropped, so the hemisphere must be recorded separately. Example: 12.0625 gives 12
     * degrees, 3.75 minutes and 45.0 seconds, returned as "12/1,3/1,45000/1000": the seconds are
     * kept to thousandths, so that the rational fits EXIF's 32 bits.
     */
    public static String convertLatLngToDMS(double latlong)
    {

        // Second example: -25.5 becomes 25.5, degrees "25", 0.5×60 gives minutes "30", and the
        // zero fraction gives 0 seconds, so the result is "25/1,30/1,0/1000".
        double latOrLongitude = Math.abs(latlong);
        String Stringdegrees = BigDecimal.valueOf(latOrLongitude).toPlainString();
        String degrees = Stringdegrees.substring(0,Stringdegrees.lastIndexOf("."));
        // The fraction is rebuilt from the decimal digits of the plain string and then scaled to
        // minutes.
        String tempminutes = BigDecimal.valueOf(Double.parseDouble("0."+Stringdegrees.substring(Stringdegrees.lastIndexOf(".")+1,Stringdegrees.length()))*60).toPlainString();
        String minutes = tempminutes.substring(0,tempminutes.lastIndexOf("."))+"/1,";
        // Seconds are scaled by 1000 and rounded so they match the fixed denominator below.
        String seconds = String.valueOf(Math.round(Double.parseDouble("0."+tempminutes.substring(tempminutes.lastIndexOf(".")+1,tempminutes.length()))*60*1000));
        String deno="1000";


        return degrees+"/1,"+minutes+seconds+"/"+deno;
    }
///////////////////////////////debug//////////////////////////
    private void log(String str)
    {
        // Output appears only while DebugLog is enabled.
        if(DebugLog.getEnable())
        {
            String TAG="CameraLocationHelper";
            Log.i(TAG, str);
        }
    }
}
