/*
 * Forwards each download progress value unchanged to the caller's onProgress callback.
 */
package zalvador.model

class AllResourcesProgressBlock(
    private val onProgress: suspend (progress: Int) -> Unit
) {

    suspend operator fun invoke(progress: Int) {
        onProgress.invoke(progress)
    }

}
