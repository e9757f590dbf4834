// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// what adding a road event answers.
package ru.alneria.sdk.road_events

class AddEventResult
