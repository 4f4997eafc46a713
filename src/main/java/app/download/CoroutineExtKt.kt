/*
 * Launches a coroutine in GlobalScope, so it is not tied to any caller's lifecycle. It runs block,
 * passes any Exception to catchBlock, and runs finallyBlock last, with the same scope as receiver
 * in each case.
 */
package app.download

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun launchCoroutine(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    catchBlock: (suspend CoroutineScope.(Exception) -> Unit)? = null,
    finallyBlock: (suspend CoroutineScope.() -> Unit)? = null,
    block: suspend CoroutineScope.() -> Unit,
) {
    GlobalScope.launch(context = context, start = start) {
        try {
            block.invoke(this)
        } catch (e: Exception) {
            // Cancellation also lands here, since CancellationException is an Exception.
            catchBlock?.invoke(this, e)
        } finally {
            finallyBlock?.invoke(this)
        }
    }
}
