/*
 * Runs submitted Runnables on one shared cached thread pool, which reuses idle threads and creates
 * new ones on demand.
 */
package app.utils2

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ThreadPool {
    var executor: ExecutorService = Executors.newCachedThreadPool()

    fun getInstance(): ThreadPool = this

    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
