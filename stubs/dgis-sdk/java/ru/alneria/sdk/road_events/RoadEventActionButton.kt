// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the road event card's action buttons and their models (an action, or the removal of the user's event).
package ru.alneria.sdk.road_events

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope
import ru.alneria.sdk.MutableChannel

interface RoadEventActionButtonModel

internal class RoadEventActionButtonModelImpl(
    val action: RoadEventAction,
    val scope: CoroutineScope,
    val completedChannel: MutableChannel<Pair<RoadEventActionType, ActionResult>>
) : RoadEventActionButtonModel

internal class RemoveRoadEventActionButtonModel(
    val context: Context,
    val remover: Remover,
    val scope: CoroutineScope,
    val completedChannel: MutableChannel<ActionResult>
) : RoadEventActionButtonModel

internal class RoadEventActionButton(val model: RoadEventActionButtonModel, context: Context) : View(context)

/** The add-event marker's image for a type. */
internal fun RoadEventType.toMarkerImage(): Int = android.R.drawable.ic_menu_mylocation
