// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// an audio driver of the platform the SDK may be handed in place of its own.
package ru.alneria.sdk.platform

interface AudioDriver
