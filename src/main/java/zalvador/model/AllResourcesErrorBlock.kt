/*
 * Forwards a download failure's exception unchanged to the caller's onError callback.
 */
package zalvador.model

class AllResourcesErrorBlock(
    private val onError: suspend (e: Exception) -> Unit
) {

    suspend operator fun invoke(e: Exception) {
        onError.invoke(e)
    }

}
