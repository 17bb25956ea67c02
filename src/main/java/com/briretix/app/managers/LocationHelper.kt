/*
 * Wraps the fused location provider to get a fresh high-accuracy fix. The most accurate reading
 * seen is kept in bestLocation and mirrored into currentLocation, and the freshness,
 * accuracy-label and accuracy-check helpers all read those two fields. Callers call initialize
 * first, then check or request permissions, then getFreshLocation. continueTracking only attaches
 * a listener to the request that getFreshLocation starts, and stopTracking ends that request and
 * drops the listener. forceRefreshGps runs a separate short request that writes the same two
 * fields. Provider callbacks and timers are posted to the main looper.
 */
package com.briretix.app.managers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

class LocationHelper(private val context: Context) {
    
    /**
     * Set only by initialize. Using it earlier, for example in getFreshLocation or
     * forceRefreshGps, throws UninitializedPropertyAccessException.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Holds the callback of the request started by the latest getFreshLocation. That call's
     * timeout compares against it by identity.
     */
    private var locationCallback: LocationCallback? = null
    private var isTracking = false
    
    // Location data
    var currentLocation: Location? = null
        private set
    var bestLocation: Location? = null
        private set
    
    // Callbacks
    private var onLocationUpdateListener: ((Location) -> Unit)? = null
    
    companion object {
        private const val LOCATION_PERMISSION_REQUEST = 1001
        
        // GPS quality thresholds
        private const val EXCELLENT_ACCURACY = 15f  // <= 15m = excellent
        private const val GPS_REQUIRED_ACCURACY = 20f  // <= 20m = accurate enough
    }
    
    fun initialize() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    }
    
    /**
     * A reading counts only if Location.time is under 10000 ms before now: a fix 9500 ms old
     * passes, and one exactly 10000 ms old fails here but is still returned by
     * getValidCachedLocation.
     */
    fun hasValidCachedLocation(): Boolean {
        val location = bestLocation ?: currentLocation ?: return false
        return (System.currentTimeMillis() - location.time) < 10000 // Under 10 seconds
    }
    
    fun getValidCachedLocation(): Location? {
        val location = bestLocation ?: currentLocation ?: return null
        return if ((System.currentTimeMillis() - location.time) <= 10000) location else null
    }
    
    fun checkLocationPermissions(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * Only permissions not yet granted are requested. When both are already granted, no dialog
     * appears and no permission result is delivered.
     */
    fun requestLocationPermissions(activity: Activity) {
        val permissions = mutableListOf<String>()
        
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), LOCATION_PERMISSION_REQUEST)
        }
    }
    
    fun isGpsEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (e: Exception) {
            false
        }
    }
    
    fun getFreshLocation(
        timeoutMillis: Long,
        onFirstFix: (Location) -> Unit,
        onImprovedFix: ((Location) -> Unit)? = null,
        onTimeout: () -> Unit,
        onGpsDisabled: () -> Unit
    ) {
        // Disabled GPS is reported through onGpsDisabled, but a missing fine-location permission
        // returns without calling any callback.
        if (!isGpsEnabled()) {
            onGpsDisabled()
            return
        }
        
        if (!checkLocationPermissions()) {
            return
        }
        
        // Ending the previous request also nulls onLocationUpdateListener, so continueTracking
        // must be called after this method for a listener to receive updates.
        stopTracking()
        isTracking = true
        bestLocation = null
        
        var gotFirstFix = false
        var gotExcellentLocation = false  // Track if we got <= 15m accuracy
        
        // The timeout doubles as the desired interval and the batching delay. With 30000 ms the
        // provider targets about 30 s between fixes but may deliver one as often as every 1000 ms.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, timeoutMillis)
            .setMinUpdateIntervalMillis(1000)  // 1 second updates
            .setMaxUpdateDelayMillis(timeoutMillis)
            .build()
        
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                locationResult.locations.forEach { location ->
                    val isGpsProvider = location.provider == LocationManager.GPS_PROVIDER
                    val accuracy = location.accuracy
                    
                    // Keep best location we've seen (most accurate)
                    // Applies to all providers, not only GPS
                    bestLocation?.let { best ->
                        if (accuracy < best.accuracy) {
                            bestLocation = location
                            currentLocation = location
                        }
                    } ?: run {
                        // First location
                        bestLocation = location
                        currentLocation = location
                    }
                    
                    // Callback for first location
                    if (!gotFirstFix) {
                        gotFirstFix = true
                        onFirstFix(location)
                    }
                    
                    // Callback once a GPS fix reaches excellent accuracy (<= 15m)
                    if (!gotExcellentLocation && isGpsProvider && accuracy <= EXCELLENT_ACCURACY) {
                        gotExcellentLocation = true
                        onImprovedFix?.invoke(location)
                    }
                    
                    // Always notify listener of update
                    onLocationUpdateListener?.invoke(location)
                }
            }
            
            override fun onLocationAvailability(locationAvailability: LocationAvailability) {
                // Losing availability before any fix ends the request early as a timeout. After a
                // first fix, loss of availability leaves the request running.
                if (!locationAvailability.isLocationAvailable && !gotFirstFix) {
                    stopTracking()
                    onTimeout()
                }
            }
        }
        
        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback!!,
            Looper.getMainLooper()
        )
        
        // Timeout handler
        val thisCallback = locationCallback
        Handler(Looper.getMainLooper()).postDelayed({
            // After a first fix, updates keep running until stopTracking is called. A later call's
            // request is not this timeout's to end.
            if (isTracking && !gotFirstFix && locationCallback === thisCallback) {
                // Because stopTracking nulls locationCallback, an early timeout from
                // onLocationAvailability makes this check fail, so onTimeout is not reported
                // twice.
                stopTracking()
                onTimeout()
            }
        }, timeoutMillis)
    }
    
    // Register a listener for further updates of the running tracking
    fun continueTracking(onLocationUpdate: (Location) -> Unit) {
        // Replaces any earlier listener. It receives every fix from the running request, including
        // ones that do not improve bestLocation.
        onLocationUpdateListener = onLocationUpdate
        // Just update the callback listener
    }
    
    fun stopTracking() {
        isTracking = false
        // When no request is active, the client is not touched, so calling this before initialize
        // does not reach the lateinit field.
        locationCallback?.let {
            fusedLocationClient.removeLocationUpdates(it)
        }
        locationCallback = null
        onLocationUpdateListener = null
    }
    
    fun handlePermissionResult(requestCode: Int, grantResults: IntArray, onAllGranted: () -> Unit, onDenied: () -> Unit) {
        // Empty results mean the request was cancelled (for example by a second request while one
        // is showing): that is neither a grant nor a denial.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.isNotEmpty()) {
            // Every requested permission must be granted. Fine denied with coarse granted still
            // goes to onDenied.
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                onAllGranted()
            } else {
                onDenied()
            }
        }
    }
    
    fun getAccuracyDescription(): String {
        // Show best location accuracy, falling back to current location
        val location = bestLocation ?: currentLocation
        
        return if (location == null) {
            "No GPS signal"
        } else {
            // toInt truncates, so 10.9 m reads "Excellent (10m)". These 10/20/50 bands are
            // separate from the 15 m threshold used for onImprovedFix.
            val accuracy = location.accuracy.toInt()
            when {
                accuracy <= 10 -> "Excellent (${accuracy}m)"
                accuracy <= 20 -> "Good (${accuracy}m)"
                accuracy <= 50 -> "Fair (${accuracy}m)"
                else -> "Poor (${accuracy}m)"
            }
        }
    }
    
    fun getGpsStatusEmoji(): String {
        // Show best location accuracy, falling back to current location
        val location = bestLocation ?: currentLocation
        
        return if (location == null) {
            "\uD83D\uDCE1"
        } else {
            val accuracy = location.accuracy.toInt()
            when {
                accuracy <= 10 -> "\uD83D\uDFE2"  // Excellent
                accuracy <= 20 -> "\uD83D\uDFE1"  // Good
                accuracy <= 50 -> "\uD83D\uDFE0"  // Fair
                else -> "\uD83D\uDD34"           // Poor
            }
        }
    }
    
    fun isLocationAccurateEnough(): Boolean {
        // Accuracy must be <= 20m
        val location = bestLocation ?: currentLocation ?: return false
        // This compares the unrounded float, so a 20.4 m fix fails here while
        // getAccuracyDescription shows "Good (20m)".
        return location.accuracy <= GPS_REQUIRED_ACCURACY
    }
    
    fun getLocationAgeSeconds(): Int {
        // Returns -1 when there is no reading; otherwise whole seconds rounded down, so 9999 ms
        // gives 9.
        val location = bestLocation ?: currentLocation ?: return -1
        val ageMillis = System.currentTimeMillis() - location.time
        return (ageMillis / 1000).toInt()
    }
    
    // Force a fresh high-accuracy GPS reading
    fun forceRefreshGps() {
        // Both guards return silently. Unlike getFreshLocation, this leaves any running tracking
        // request in place, so both requests can write bestLocation and currentLocation.
        if (!isGpsEnabled()) {
            return
        }
        
        if (!checkLocationPermissions()) {
            return
        }
        
        // Clear old cached location to force fresh reading
        bestLocation = null
        
        // Request fresh location with high accuracy priority
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000L)
            .setMinUpdateIntervalMillis(1000L)
            .build()
        
        // The callback removes itself after its first delivered batch. The delayed removal below
        // ends the request if nothing arrives within 10000 ms.
        val refreshCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                locationResult.locations.forEach { location ->
                    // Always accept better GPS readings
                    if (bestLocation == null || location.accuracy < bestLocation!!.accuracy) {
                        bestLocation = location
                        currentLocation = location
                    }
                }
                
                // Stop after getting first response
                fusedLocationClient.removeLocationUpdates(this)
            }
        }
        
        // Request once and cleanup
        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            refreshCallback,
            Looper.getMainLooper()
        )
        
        // Force stop after 10 seconds
        Handler(Looper.getMainLooper()).postDelayed({
            fusedLocationClient.removeLocationUpdates(refreshCallback)
        }, 10000L)
    }
}
