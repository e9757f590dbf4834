// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// what an action on a road event or its photo (a report, a removal) answers.
package ru.alneria.sdk.road_events

class ActionResult
