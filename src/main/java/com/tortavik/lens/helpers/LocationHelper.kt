/*
 * Gets the device's last known location from the fused location provider and caches it for
 * getLocation. setUpLocationServices must run first: it creates the client only when settings turn
 * location on and both permissions are granted. Without a client, checkLocation reports false.
 * checkLocation checks the setting and the permissions again, then asks for the last location
 * asynchronously. onLocationResult stores a non-null result and calls the callback with true, or
 * calls it with false. permissionMode forces one of the two permission checks to fail.
 */
package com.tortavik.lens.helpers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task

internal class LocationHelper(private val context: Context) {
    private var locationClient: FusedLocationProviderClient? = null
    /**
     * This is set only when a lookup succeeds, so a later failed lookup keeps the earlier
     * location.
     */
    private var lastLocation: Location? = null

    // 1 disables the permission check in checkPermissions, 2 the one in checkLocation
    private var permissionMode = 0

    fun getLocation(): Location? = lastLocation

    // Both location permissions must be granted
    private fun checkPermissions(): Boolean {
        // With mode 1, the first iteration returns false whatever the grants are.
        for (LOCATION_PERMISSION in LOCATION_PERMISSIONS) {
            val permissionState =
                ContextCompat.checkSelfPermission(context, LOCATION_PERMISSION)
            if (permissionState != PackageManager.PERMISSION_GRANTED ||
                    permissionMode == 1
            ) {
                Logger.d(TAG, "Location permission disabled")
                return false
            }
        }
        Logger.d(TAG, "Location permission enabled")
        return true
    }

    fun checkLocation(callback: (Boolean) -> Unit) {
        if (!TortavikLensHelper.settings.locationServicesIsOn) {
            callback.invoke(false)
            return
        }
        // && binds tighter than ||, so this fails only when neither fine nor coarse is granted, or
        // when mode is 2. One permission is enough here, unlike in checkPermissions.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED ||
                permissionMode == 2
        ) {
            Logger.d(TAG, "Location permission disabled")
            callback.invoke(false)
            return
        }
        // The client is null when setUpLocationServices was not called or its conditions were not
        // met.
        if (locationClient == null) {
            callback.invoke(false)
            return
        }
        // The task can complete successfully with a null result when no location is cached;
        // onLocationResult treats that as failure.
        locationClient!!.lastLocation.addOnCompleteListener { task: Task<Location?> ->
            onLocationResult(
                this,
                callback,
                task
            )
        }
    }

    fun setUpLocationServices() {
        if (TortavikLensHelper.settings.locationServicesIsOn && checkPermissions()) {
            locationClient = LocationServices.getFusedLocationProviderClient(context)
        }
    }

    companion object {
        private const val TAG = "LocationHelper"
        private val LOCATION_PERMISSIONS =
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        private fun onLocationResult(
            helper: LocationHelper,
            callback: (Boolean) -> Unit,
            task: Task<Location?>
        ) {
            // On failure or a null result, the cached location is left unchanged.
            if (task.isSuccessful && task.result != null) {
                helper.lastLocation = task.result
                Logger.d(TAG, "Latitude " + helper.lastLocation!!.latitude)
                Logger.d(TAG, "Longitude " + helper.lastLocation!!.longitude)
                callback.invoke(true)
            } else {
                callback.invoke(false)
                Logger.d(TAG, "Failed to get location.")
            }
        }
    }
}
