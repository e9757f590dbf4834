package app.concurrent

import com.facebook.FacebookSdk
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask

class BackgroundCallable<V>(callable: Callable<V>) {

    private var result: V? = null

    private var doneLatch: CountDownLatch? = CountDownLatch(1)

    // Runs the callable on the shared executor and releases the latch when it finishes
    init {
        val task: FutureTask<Void?> = FutureTask(Callable {
            try {
                result = callable.call()
            } finally {
                // Counts down in finally so waiters are released even when the callable throws;
                // result then stays null.
                doneLatch?.countDown()
            }
            return@Callable null
        })
        // Submission happens in the constructor, so the work starts as soon as the object is
        // created.
        FacebookSdk.getExecutor().execute(task)
    }
}
