/*
 * Service that, while it exists, listens for phone-state broadcasts and tells CameraEventManager
 * whether recording should resume. A call that rings and is then taken off-hook sends
 * notifyResumeRecord(true), and the line returning to idle sends false. The receiver lives from
 * onCreate to onDestroy, and the Binder hands clients this service instance.
 */
package com.lanmetro.camera2lib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanmetro.camera2lib.camera.CameraEventManager;

public class PhoneStateService extends Service
{
    private final IBinder mBinder = new Binder();
    private TelephonyManagerReceiver mReceiver = new TelephonyManagerReceiver();
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.i("PhoneStateService", "registerReceiver");
        // Registered in onCreate and removed in onDestroy, so broadcasts are only received while
        // the service is alive.
        registerReceiver(mReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_NOT_STICKY, so the system does not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    public class Binder extends android.os.Binder
    {
        public PhoneStateService getService()
        {
            return PhoneStateService.this ;
        }
    }

    public class TelephonyManagerReceiver extends BroadcastReceiver
    {
        /**
         * True only after RINGING has been seen since the last IDLE. This separates an answered
         * incoming call from an outgoing one, since both reach OFFHOOK.
         */
        boolean hasNewCall = false;

        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            if (extras == null)
                return;

            String state = extras.getString(TelephonyManager.EXTRA_STATE);
            // The incoming number is read but its value is discarded.
            extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
            {
                Log.i("PhoneStateService", "TelephonyManagerReceiver, Phone Ringing");
                hasNewCall = true;
            }

            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
            {
                Log.i("PhoneStateService", "TelephonyManagerReceiver, EXTRA_STATE_OFFHOOK");
                // RINGING followed by OFFHOOK sends true; OFFHOOK without a prior ring, as on an
                // outgoing call, is only logged.
                if (hasNewCall)
                {
                    Log.i("PhoneStateService", "TelephonyManagerReceiver, Call got answered");
                    CameraEventManager.getInstance().notifyResumeRecord(true);

                }
                else
                {
                    Log.i("PhoneStateService", "TelephonyManagerReceiver, Call not answered");
                }
            }
            // IDLE clears the flag and sends false whether or not a call was answered.
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
            {
                Log.i("PhoneStateService", "TelephonyManagerReceiver, EXTRA_STATE_IDLE");
                hasNewCall = false;
                CameraEventManager.getInstance().notifyResumeRecord(false);
            }

        }
    }

}
