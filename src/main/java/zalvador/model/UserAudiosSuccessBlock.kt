/*
 * Forwards the user-audio success signal to the caller's onSuccess callback.
 */
package zalvador.model

class UserAudiosSuccessBlock(
    private val onSuccess: suspend () -> Unit
) {

    suspend operator fun invoke() {
        onSuccess.invoke()
    }

}
