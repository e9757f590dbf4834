// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// a query the directory is searched by.
package ru.alneria.sdk.directory

class SearchQuery
