/*
 * Exposes the Random from its RandomStorage, fetched on every impl access.
 */
package app.random

import java.util.Random

public class PlatformRandom : RandomProvider() {

    public override val impl: Random
        get() = implStorage.get()

    private val implStorage: RandomStorage = RandomStorage()
}
