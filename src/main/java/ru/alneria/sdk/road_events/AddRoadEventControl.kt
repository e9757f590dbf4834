/*
 * Base view that binds to an AddRoadEventCardModel only while a model is set and the view is
 * attached to a window. Subclasses register subscriptions in closeables from attachToModel, and
 * detachFromModel closes them.
 */
package ru.alneria.sdk.road_events

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

abstract class AddRoadEventControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    protected abstract fun attachToModel(model: AddRoadEventCardModel)
    protected open fun detachFromModel() {
        for (c in closeables) {
            c.close()
        }
        closeables.clear()
    }

    protected val closeables = mutableListOf<AutoCloseable>()

    public var model: AddRoadEventCardModel? = null
        set(value) {
            // Reassigning the same model returns early, so its subscriptions are not torn down and
            // duplicated.
            if (field == value) {
                return
            }
            if (field != null) {
                detachFromModel()
            }
            field = value
            // When the view is not yet attached, onAttachedToWindow does the binding later.
            if (value != null && isAttachedToWindow) {
                attachToModel(value)
            }
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        model?.let {
            attachToModel(it)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        detachFromModel()
    }
}
