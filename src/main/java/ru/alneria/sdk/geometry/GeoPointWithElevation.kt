/*
 * Holds latitude, longitude and elevation as a data class, so equality and hashing cover all
 * three; elevation defaults to zero.
 */
package ru.alneria.sdk.geometry

/**
 * Geographic position.
 *
 */
data class GeoPointWithElevation (
    /**
     * Latitude.
     */
    val latitude: ru.alneria.sdk.coordinates.Latitude,
    /**
     * Longitude.
     */
    val longitude: ru.alneria.sdk.coordinates.Longitude,
    /**
     * Elevantion.
     */
    val elevation: ru.alneria.sdk.geometry.Elevation = ru.alneria.sdk.geometry.Elevation(0.0f)
) {
    companion object{}}
