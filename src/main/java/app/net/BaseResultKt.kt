/*
 * Turns a BaseResult from the server into either its value or an ApiException, both as a
 * ResultState and as suspending calls that throw on failure.
 */
package app.net

import com.melledor.common.network.BaseResult
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * A successful result with null data still counts as Success, wrapping a bare Any(), so a success
 * never maps to Failure.
 */
fun <T> BaseResult<T>.convertHttpResponse(): ResultState {
    return if (this.success)
        if (this.data != null) {
            Success(this.data!!)
        } else {
            Success(Any())
        }
    else {
        Failure(ApiException(this.errorCode, this.errorMessage, this.currentTimestamp))
    }
}

/**
 * Resumes at once; a failed result is thrown at the suspension point as an ApiException built from
 * the result's error fields.
 */
suspend fun <T> BaseResult<T>.awaitResult(): BaseResult<T> {
    return suspendCoroutine { continuation ->
        if (this.success) {
            continuation.resume(this)
        } else {
            continuation.resumeWithException(ApiException(this.errorCode, this.errorMessage, this.currentTimestamp))
        }
    }
}

/**
 * The cast is unchecked: for a successful result with null data, the caller gets the placeholder
 * Any() typed as T.
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T> BaseResult<T>.awaitData(): T {
    return suspendCoroutine { continuation ->
        when (val result = this.convertHttpResponse()) {
            is Success<*> -> continuation.resume(result.data as T)
            is Failure -> continuation.resumeWithException(result.exception)
        }
    }
}

/**
 * The same awaits, for callers that pass the result as an argument.
 */
@JvmName("awaitResultOf")
suspend fun <T> awaitResult(result: BaseResult<T>): BaseResult<T> = result.awaitResult()

@JvmName("awaitDataOf")
suspend fun <T> awaitData(result: BaseResult<T>): T = result.awaitData()
