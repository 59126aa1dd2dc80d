package com.melvarel.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Class to display the map activity message
 */
public class SMMapActivity extends MainActivity implements OnMapReadyCallback {

    /**
     * Kept so onRequestPermissionsResult can switch the location layer. It stays null until
     * onMapReady runs.
     */
    GoogleMap googleMap;

    /**
     * Instantiates and return the MapFragment
     *
     * @return Instance of the MapFragment.
     */

    MapFragment getMapFragment() {
        // Looks up the fragment declared in the layout, so the content view must be set first.
        return ((MapFragment) getFragmentManager().findFragmentById(R.id.map));
    }

    /**
     * Instantiates and return the PermissionManager.
     *
     * @return Instance of the PermissionManager.
     */
    PermissionManager getPermissionManager() {
        return new PermissionManager(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        int layoutToUse = R.layout.activity_map;

        // API levels below 23 use a separate layout.
        if (DeviceManager.getAndroidVersion() < Build.VERSION_CODES.M) {
            layoutToUse = R.layout.activity_map_old;
        }

        // The layout must be set before getMapFragment, which looks up R.id.map in it.
        superOnCreate(savedInstanceState, layoutToUse);

        MapFragment mapFragment = getMapFragment();
        mapFragment.getMapAsync(this);

    }

    void superOnCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState, layout);
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Enables the location if permitted and adds the markers of the message.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {

        PermissionManager permissionManager = this.getPermissionManager();
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

        this.googleMap = googleMap;

        // When the check returns true, the location layer is enabled at once. The request code is
        // the one compared in onRequestPermissionsResult.
        if (permissionManager.checkAndManagePermissions(
                findViewById(R.id.map),
                R.string.sm_permission_explanation_location,
                permissions,
                getResources().getInteger(R.integer.sm_permission_request_location))) {

            this.googleMap.setMyLocationEnabled(true);
        }

        this.googleMap.getUiSettings().setZoomControlsEnabled(true);

        // Each marker gets its title and description for the info window. Nothing is added when
        // the message or its markers are null.
        if (this.message != null && this.message.markers != null) {
            SMMapMarker[] markers = this.message.markers;

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (SMMapMarker markerInfo : markers) {
                LatLng marker = new LatLng(markerInfo.latitude, markerInfo.longitude);
                builder.include(marker);

                this.googleMap.addMarker(new MarkerOptions()
                        .title(markerInfo.title)
                        .snippet(markerInfo.description)
                        .position(marker));
            }

            // The camera shows every marker. The screen's size stands for the map's, which is not
            // laid out yet.
            if (markers.length > 0) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                this.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), metrics.widthPixels, metrics.heightPixels, metrics.widthPixels / 10));
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        // If request is cancelled, the result arrays are empty.
        if (requestCode == getResources().getInteger(R.integer.sm_permission_request_location)
                && grantResults.length > 0
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                grantResults[1] == PackageManager.PERMISSION_GRANTED)) {

            // permission granted, we configure the map for that usage
            googleMap.setMyLocationEnabled(true);

        } else {
            // no permission granted, no usage of the last position available
            googleMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Handle presses on the action bar items
        int id = item.getItemId();

        // The home button closes the activity and the event is not passed on.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Other items first run the message's button action, then go to the framework handler.
        executeButtonAction(id);

        return superOnOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu, R.menu.menu_map);
    }
}
