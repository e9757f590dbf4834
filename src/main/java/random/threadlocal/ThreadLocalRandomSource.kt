/*
 * Draws every value from the calling thread's own ThreadLocalRandom, so threads share no generator
 * state.
 */
package random.threadlocal

import x9.a_2
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : a_2() {
    override fun e(): Random = ThreadLocalRandom.current()

    override fun d(from: Int, until: Int): Int = ThreadLocalRandom.current().nextInt(from, until)
}
