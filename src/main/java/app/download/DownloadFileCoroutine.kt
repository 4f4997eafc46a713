/*
 * Runs the suspending block on the first list item only; an empty list throws.
 */
package app.download

private class DownloadFileCoroutine<T>(
    private val items: List<T>,
    private val block: suspend (T) -> Unit,
) {

    suspend fun execute() {
        return block.invoke(items.first())
    }
}
