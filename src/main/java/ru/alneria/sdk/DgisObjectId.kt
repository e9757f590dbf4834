package ru.alneria.sdk

/**
 * Represents a unique identifier for a map object.
 * @property  objectId Object identifier
 * @property  entranceId Entrance identifier if object has entrances, and 0 otherwise
 */
data class DgisObjectId(val objectId: Long = 0, val entranceId: Long = 0) {

    /**
     * An empty companion lets extensions be declared on DgisObjectId itself.
     */
    companion object
}
