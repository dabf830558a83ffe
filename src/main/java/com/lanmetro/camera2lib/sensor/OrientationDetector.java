/*
 * Reduces motion-sensor readings to one of four device orientation codes and reports each change
 * to an OrientationListener. start prefers the accelerometer together with the magnetometer;
 * mSensorListenerImp turns their readings into pitch and roll in degrees and buckets them. If
 * either sensor is missing, start falls back to an OrientationEventListener subclass that buckets
 * the platform's 0–359 angle. Both paths share the Orientation field, so the listener fires only
 * when a new bucket differs from the last reported or default code, and angles between buckets
 * keep the previous result. The static helpers turn orientation codes into rotation deltas,
 * degrees and 0–3 rotation indices.
 */
package com.lanmetro.camera2lib.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;

public class OrientationDetector {
    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;
    public static final int ORIENTATION_REVERSE_PORTRAIT = 2;
    public static final int ORIENTATION_REVERSE_LANDSCAPE = 3;
    public static final int ORIENTATION_UNDEFINED = -1;
    OrientationListener mListener=null;
    private SensorManager sensorManager;
    /**
     * Last reported code, -1 until the first detection or a setDefaultOrientation call; both
     * detection paths read and write it.
     */
    int Orientation = -1;
    BackupOrientationResultListener  mAccelerOrientationListener = null;
    public interface OrientationListener
    {
        /**
         * @param[in] orientation 裝置當前朝向
         */
        void OnOrientationChanged(int orientation);
    }

    public OrientationDetector(OrientationListener listener)
    {
        setOrientationListener(listener);
    }

    public void setOrientationListener(OrientationListener listener)
    {
        mListener=listener;
    }
    /**
     * The value is compared with the ORIENTATION_* codes. Passing a code such as
     * ORIENTATION_LANDSCAPE suppresses the first callback if detection agrees with it.
     */
    public void setDefaultOrientation(int nDegree)
    {
        Orientation = nDegree;
    }

    public void start(Context context)
    {
        if(context!=null)
        {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor MagneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor GravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // When either sensor is missing, sensorManager is set to null, and stop later uses
            // that to decide which path to undo.
            if ((MagneticSensor == null || GravitySensor == null))
            {
                sensorManager = null;
                mAccelerOrientationListener = new BackupOrientationResultListener(context, SensorManager.SENSOR_DELAY_NORMAL);
                mAccelerOrientationListener.enable();
            }
            else
            {
                // One listener is registered for both sensors; onSensorChanged tells the events
                // apart by sensor type.
                sensorManager.registerListener(mSensorListenerImp, MagneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
                sensorManager.registerListener(mSensorListenerImp, GravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }

        }
    }

    public void stop() {
        if (sensorManager != null)
        {
            // The default sensors are looked up again so the same two registrations can be
            // removed.
            Sensor MagneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            Sensor GravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.unregisterListener(mSensorListenerImp, MagneticSensor);
            sensorManager.unregisterListener(mSensorListenerImp, GravitySensor);
        }
        else
        {
            mAccelerOrientationListener.disable();
        }
    }

    private SensorEventListener mSensorListenerImp = new SensorEventListener() {
        // These hold the latest reading of each sensor; orientation is computed only after both
        // have reported at least once.
        float mGravity[] = null;
        float mGeomagnetic[] = null;
        double azimutDegree = 0.0;
        double pitchDegree = 0.0;
        double rollDegree = 0.0;
        float azimut;
        float pitch;
        float roll;
        @Override
        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            {
                mGravity = event.values;
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            {
                mGeomagnetic = event.values;
            }
            if (mGravity != null && mGeomagnetic != null) {
                float R[] = new float[9];
                float I[] = new float[9];
                // getRotationMatrix returns false when the readings cannot yield a matrix, for
                // example in free fall, and that event is skipped.
                boolean isOK = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
                if (isOK) {
                    float orientation[] = new float[3];
                    SensorManager.getOrientation(R, orientation);
                    // The three angles are in radians and are converted to degrees in
                    // processOrientationData.
                    azimut = orientation[0]; // orientation contains: azimut, pitch and roll
                    pitch = orientation[1];
                    roll = orientation[2];
                    processOrientationData(azimut, pitch, roll);
                }
            }
        }

        private void processOrientationData(double azimut, double pitch, double roll)
        {
            int current = -1;
            azimutDegree = Math.toDegrees(azimut);
            pitchDegree = Math.toDegrees(pitch);
            rollDegree = Math.toDegrees(roll);

            double absPitch= Math.abs(pitchDegree);

            // Steep pitch wins first, with its sign choosing portrait or reverse portrait. For
            // example, pitch -75° gives PORTRAIT. Pitch 10° with roll 80° gives REVERSE_LANDSCAPE.
            // Pitch 45°, or pitch 20° with roll 40°, matches neither branch, so current stays -1
            // and the previous orientation is kept.
            if (absPitch >= 60 )
            {
                if(pitchDegree>=0)
                {
                    current = ORIENTATION_REVERSE_PORTRAIT;
                }
                else
                {
                    current = ORIENTATION_PORTRAIT;
                }

            }
            else if (absPitch<= 30 && Math.abs(rollDegree) >= 60 )
            {
                if(rollDegree>=0)
                {
                    current = ORIENTATION_REVERSE_LANDSCAPE;
                }
                else
                {
                    current = ORIENTATION_LANDSCAPE;
                }
            }
            // The listener is notified only on a change, so a steady pose produces one callback,
            // not one per sensor event.
            if (current != -1 && current != Orientation)
            {
                Orientation = current;
                Log.d("OrientationDetector","Orientation :"+Orientation );
                Log.d("OrientationDetector","azimut:"+azimutDegree+" pitch:"+pitchDegree+" roll:"+rollDegree );
                if(mListener!=null)
                {
                    mListener.OnOrientationChanged(Orientation);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Fallback path used when the device lacks the accelerometer or the magnetometer.
     */
    class BackupOrientationResultListener extends OrientationEventListener {
        public BackupOrientationResultListener(Context context) {
            super(context);
        }
        public BackupOrientationResultListener(Context context, int rate) {
            super(context, rate);
        }
        @Override public void onOrientationChanged(int orientation)
        {
            if(mListener!=null)
            {
                int tempOrientaion = -1;
                // Each bucket spans ±30° around 0, 90, 180 or 270. For example, 100 gives
                // REVERSE_LANDSCAPE and 250 gives LANDSCAPE, while 45 or 135 fall between buckets
                // and leave Orientation unchanged.
                if ((orientation <= 30) || (orientation >= 330))
                {
                    tempOrientaion = OrientationDetector.ORIENTATION_PORTRAIT;
                }
                else if ((orientation >= 60) && (orientation <= 120))
                {
                    tempOrientaion = OrientationDetector.ORIENTATION_REVERSE_LANDSCAPE;
                }
                else if ((orientation >= 150) && (orientation <= 210))
                {
                    tempOrientaion = OrientationDetector.ORIENTATION_REVERSE_PORTRAIT;
                }
                else if ((orientation >= 240) && (orientation <= 300))
                {
                    tempOrientaion = OrientationDetector.ORIENTATION_LANDSCAPE;
                }
                if (tempOrientaion != -1 && tempOrientaion != Orientation)
                {
                    Orientation = tempOrientaion;
                    Log.d("OrientationDetector","Orientation :"+Orientation );
                    if(mListener!=null)
                    {
                        mListener.OnOrientationChanged(Orientation);
                    }
                }
            }
        }
    }
    /**
     * Turns a pair of orientation codes into a signed quarter-turn. With 0 then 1, the difference
     * is -1, which gives 90, while 1 then 0 gives -90. With 0 then 3, the magnitude is 270 and the
     * difference -3 gives -90, while 3 then 0 gives 90. A difference of two codes stays 180, equal
     * codes give 0, and an undefined code on either side gives 0.
     */
    public static int getRotateDegree(int preRatation, int latestRatation)
    {
        Log.i("rotate", "previousOrientation : "+ preRatation+" currentOrientation :"+ latestRatation);
        int preOrientation = preRatation;
        int currentOrientation = latestRatation;

        if(preOrientation==-1||currentOrientation==-1)
        {
            return 0;
        }
        int RotationDegree = Math.abs(preOrientation - currentOrientation) * 90;

        if(RotationDegree == 180)
        {
        }
        else if(RotationDegree == 90)
        {
            RotationDegree = (preOrientation - currentOrientation) >= 0 ? -90 : 90;
        }
        else if(RotationDegree == 270)
        {
            RotationDegree = (preOrientation - currentOrientation) <= 0 ? -90 : 90;
        }
        return RotationDegree;
    }

    public static float getOrientationDegree(int orientationResult)
    {
        float ret = 0;
        // Undefined or unknown codes fall through to 0.
        switch (orientationResult)
        {
            case OrientationDetector.ORIENTATION_PORTRAIT:
                ret = 0;
                break;
            case OrientationDetector.ORIENTATION_REVERSE_LANDSCAPE:
                ret = 270;
                break;
            case OrientationDetector.ORIENTATION_REVERSE_PORTRAIT:
                ret = 180;
                break;
            case OrientationDetector.ORIENTATION_LANDSCAPE:
                ret = 90;
                break;
        }
        return ret;
    }

    /**
     * The result equals the input for the four defined codes; the undefined code and any other
     * value map to 0.
     */
    public static int getSurfaceDefineOrientation(int orientationResult)
    {
        int ret = 0;
        switch (orientationResult)
        {
            case OrientationDetector.ORIENTATION_PORTRAIT:
                ret = 0;
                break;
            case OrientationDetector.ORIENTATION_REVERSE_LANDSCAPE:
                ret = 3;
                break;
            case OrientationDetector.ORIENTATION_REVERSE_PORTRAIT:
                ret = 2;
                break;
            case OrientationDetector.ORIENTATION_LANDSCAPE:
                ret = 1;
                break;
        }
        return ret;
    }
}
