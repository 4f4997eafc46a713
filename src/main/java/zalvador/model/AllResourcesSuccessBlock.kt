/*
 * Forwards the download success signal to the caller's onSuccess callback.
 */
package zalvador.model

class AllResourcesSuccessBlock(
    private val onSuccess: suspend () -> Unit
) {

    suspend operator fun invoke() {
        onSuccess.invoke()
    }

}
