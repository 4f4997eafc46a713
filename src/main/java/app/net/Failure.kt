/*
 * Failed outcome of a request, holding the ApiException built from the server result.
 */
package app.net

data class Failure(val exception: ApiException) : ResultState()
