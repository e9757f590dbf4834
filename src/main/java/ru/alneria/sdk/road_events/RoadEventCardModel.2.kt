package ru.alneria.sdk.road_events

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.format.DateUtils
import androidx.annotation.StringRes
import java.util.EnumSet
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.alneria.sdk.DGis
import ru.alneria.sdk.R
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.TimePoint
import ru.alneria.sdk.await
import ru.alneria.sdk.http.HttpGlobal

internal fun AuthorInfo.toUiString() = name

/**
 * Returns null for an empty set so the caller can omit the lanes line; otherwise only the first
 * name is capitalised, e.g. "Left lane, middle lane".
 */
private fun EnumSet<Lane>.toUiString(context: Context): String? {
    if (this.isEmpty()) return null

    return map { lane ->
        @StringRes val resId = when (lane) {
            Lane.LEFT -> R.string.dgis_route_event_left_lane
            Lane.CENTER -> R.string.dgis_route_event_middle_lane
            Lane.RIGHT -> R.string.dgis_route_event_right_lane
        }
        context.getString(resId)
    }.mapIndexed { index, str ->
        if (index == 0 && str.isNotEmpty()) {
            // Locale.ROOT keeps the capitalisation independent of the device locale.
            str[0].toString().uppercase(Locale.ROOT) + str.substring(1)
        } else {
            str
        }
    }.joinToString()
}

private fun TimePoint.toUiString(context: Context): String {
    val now = System.currentTimeMillis()
    val nowMillis = now
    val eventMillis = timeFromEpoch.inMilliseconds
    val elapsedMillis = now - eventMillis

    val fourMinutesInMillis = 4 * DateUtils.MINUTE_IN_MILLIS
    // Anything up to four minutes old, including a timestamp slightly in the future, shows as
    // "just now".
    if (elapsedMillis <= fourMinutesInMillis) {
        return context.getString(R.string.dgis_just_now)
    }

    val dayInMillis = DateUtils.DAY_IN_MILLIS
    if (elapsedMillis <= dayInMillis) {
        // Within a day the span is relative with minute granularity; older events show a date
        // only.
        return DateUtils.getRelativeTimeSpanString(eventMillis, nowMillis, DateUtils.MINUTE_IN_MILLIS).toString()
    }

    val flags = DateUtils.FORMAT_SHOW_DATE
    // A trailing period from abbreviated month names is dropped.
    return DateUtils.formatDateTime(context, eventMillis, flags).trimEnd('.')
}

internal suspend fun RoadEvent.getPreviewUrl(size: ScreenSize): String? {
    // A zero or negative size returns null without fetching photos.
    if (size.width <= 0 || size.height <= 0) return null

    // There can be multiple photos, for now we show only the first one.
    val photo = photos().await().firstOrNull()

    return photo?.previewUrl(size)
}

internal suspend fun loadBitmap(url: String): Bitmap {
    val imageData = try {
        HttpGlobal.`$downloadData`(DGis.context(), url).await()
    } catch (throwable: Throwable) {
        // Download failures are rethrown with the URL attached; decoding runs off the caller's
        // dispatcher.
        throw RuntimeException("Failed to load bitmap '$url'", throwable)
    }
    return withContext(Dispatchers.Default) {
        BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
            ?: throw RuntimeException("Failed to decode bitmap '$url'")
    }
}
