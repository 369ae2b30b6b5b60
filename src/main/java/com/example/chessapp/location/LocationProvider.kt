package com.example.chessapp.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import kotlin.math.roundToInt

object LocationProvider {
    /** The newest last-known location of any provider, or null without the location permission. */
    fun lastKnown(context: Context): Location? {
        val permissions = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (permissions.none { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val result = FloatArray(1)
        Location.distanceBetween(lat1, lon1, lat2, lon2, result)
        return result[0]
    }

    /** "350 m" below a kilometre, else "1.2 km". */
    fun formatDistance(meters: Float): String =
        if (meters < 1000f) "${meters.roundToInt()} m" else "%.1f km".format(meters / 1000f)
}
