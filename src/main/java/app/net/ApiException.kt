/*
 * Carries a server error code, message and timestamp as an unchecked exception.
 */
package app.net

class ApiException(
        var errorCode: Int,
        var errorMessage: String,
        var currentTimestamp: Long
) : RuntimeException()
