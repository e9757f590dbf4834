// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// an object of the directory (an organisation, a building, a place) a search finds.
package ru.alneria.sdk.directory

class DirectoryObject
