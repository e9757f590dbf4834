// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the user's input that suggestions are asked for.
package ru.alneria.sdk.directory

class SuggestQuery
