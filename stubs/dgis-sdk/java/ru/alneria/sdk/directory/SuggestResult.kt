// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the suggestions for the user's input.
package ru.alneria.sdk.directory

class SuggestResult
