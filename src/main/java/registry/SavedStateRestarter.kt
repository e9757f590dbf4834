/*
 * Owns a SavedStateRegistry for an owner and drives it: attach hooks a Recreator and the registry
 * to the owner's lifecycle, restore feeds a saved Bundle in, and save writes state out. attach
 * must run while the lifecycle is still INITIALIZED; restore calls it if needed and must run
 * before the owner reaches STARTED.
 */
package registry

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry

class SavedStateRestarter private constructor(
    private val owner: StateRegistryOwner
) {
    /**
     * Set by attach so that restore attaches only once.
     */
    private var restarted = false

    val savedStateRegistry = SavedStateRegistry()

    companion object {
        @JvmStatic
        fun create(owner: StateRegistryOwner): SavedStateRestarter {
            return SavedStateRestarter(owner)
        }
    }

    fun attach() {
        val lifecycle = owner.lifecycle
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) {
            "Restarter must be created only during owner's initialization stage"
        }
        lifecycle.addObserver(Recreator(owner))
        savedStateRegistry.performAttach(lifecycle)
        restarted = true
    }

    fun restore(savedState: Bundle?) {
        if (!restarted) {
            attach()
        }
        check(!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            "performRestore cannot be called when owner is ${owner.lifecycle.currentState}"
        }
        savedStateRegistry.performRestore(savedState)
    }

    fun save(outBundle: Bundle) {
        savedStateRegistry.performSave(outBundle)
    }
}
