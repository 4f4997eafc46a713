package app.net

/**
 * desc   :请求成功的ResultState
 */
data class Success<out T>(val data: T) : ResultState()
