/*
 * Runs a suspending callback with the integer read from a shared IntRef when execute runs.
 */
package app.download

import kotlin.jvm.internal.Ref

private class DownloadFilesCoroutine(
    private val callback: suspend (Int) -> Unit,
    private val ref: Ref.IntRef,
) {

    suspend fun execute() {
        callback.invoke(ref.element)
    }
}
