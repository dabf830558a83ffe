/*
 * Shows a Google map with one marker for each media entry in the shared Constants.GPSINFO_LIST,
 * built from each entry's latitude and longitude strings. initMainFrameControl requests the map
 * asynchronously, and onMapReady then adds the markers. With one entry it zooms onto it; with more
 * it fits all markers on screen after a short delay. onMapReady then empties the shared list, so a
 * caller must refill it before each launch. onResume closes the screen with RESULT_CANCELED when
 * the session manager is not initialised.
 */
package com.zendavel.qphoto.photoplay;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.util.Constants;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;

import java.util.ArrayList;

public class PhotoMapFragmentActivity  extends QBU_Toolbar implements OnMapReadyCallback{
    /**
     * Position of the most recently added marker; after the loop in onMapReady it is the only
     * position when the list holds exactly one entry.
     */
    private  LatLng NKUT = null;
    private GoogleMap map;
    /**
     * Markers added by onMapReady, read later by the delayed runnable to build the bounds that all
     * markers must fit into.
     */
    private ArrayList<Marker> allMaker = new ArrayList<>();

    @Override
    protected void onResume() {
        super.onResume();
        // A screen resumed without an initialised session is closed at once and reports
        // RESULT_CANCELED to its caller.
        if (!QBW_SessionManager.getSingletonObject().isInited()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (map != null) {
            // Removes all markers before dropping the map reference, so a late posted runnable
            // finds no markers on the old map.
            map.clear();
        }
        map = null;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.clear();

        if(map == null){
            Toast.makeText(this,getString(R.string.no_support_google_map), Toast.LENGTH_SHORT).show();
            finish();
            overridePendingTransition(android.R.anim.fade_out,android.R.anim.fade_out);
        } else {
            // Cleared so that a repeated onMapReady does not keep markers from an earlier call in
            // the bounds.
            allMaker.clear();
            for (int i = 0; i < Constants.GPSINFO_LIST.size(); i++) {
                QCL_MediaEntry tmpEntry = Constants.GPSINFO_LIST.get(i);
                // Double.parseDouble throws NumberFormatException for a non-numeric string and
                // NullPointerException for null, so each entry must carry both coordinates as
                // decimal strings.
                double latitude = Double.parseDouble(tmpEntry.getLatitude());
                double longitude = Double.parseDouble(tmpEntry.getLongitude());
                NKUT = new LatLng(latitude,longitude);
                Marker newMarker = map.addMarker(new MarkerOptions()
                        .position(NKUT));

                allMaker.add(newMarker);
            }
            // With one entry, NKUT holds its position and the camera jumps there at zoom level 8
            // without animating.
            if (Constants.GPSINFO_LIST.size() == 1) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(NKUT,8));

            }
            else if (allMaker.size() > 1) {
                // fit all markers on screen once the map has laid out
                final Handler handler = new Handler();
                // Runs 5 ms later on the Handler's looper, here the main thread, after onMapReady
                // has returned.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (int i = 0; i < allMaker.size(); i++) {
                            builder.include(allMaker.get(i).getPosition());
                        }
                        // Passing explicit width and height lets the bounds update be built before
                        // the map view is measured; it uses the full display size in pixels with
                        // 20 px padding, so the fit follows the screen size rather than the map
                        // view's size.
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 20);
                        map.animateCamera(cu);
                    }
                }, 5);
            }
        }
        // Consumes the shared list, so reopening the map without refilling it shows no markers.
        Constants.GPSINFO_LIST.clear();
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {

		setActionBarSubtitle(R.string.app_name);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapview);
        // onMapReady is called later with the map; the layout must contain a SupportMapFragment
        // with id mapview, or the cast or getMapAsync call fails.
        mapFragment.getMapAsync(this);

        return true;
    }



    @Override
    protected int getIdMainContentLayout() {
        // This layout must hold the fragment looked up by R.id.mapview.
        return R.layout.photo_map_new;
    }

    @Override
    protected boolean processBackPressed() {
        // Back closes the screen with a fade-out, and returning true reports the press as handled.
        finish();
        overridePendingTransition(android.R.anim.fade_out,android.R.anim.fade_out);
        return true;
    }
}
