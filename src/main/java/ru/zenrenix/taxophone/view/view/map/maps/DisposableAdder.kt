/*
 * Adds each disposable passed in to one CompositeDisposable and returns the result of add, which
 * is false if the composite is already disposed.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlin.jvm.functions.Function1

private class DisposableAdder(private val compositeDisposable: CompositeDisposable) :
    Function1<Disposable, Boolean> {

    override fun invoke(disposable: Disposable): Boolean =
        compositeDisposable.add(disposable)
}
