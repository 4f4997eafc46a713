package app.net

/**
 * 密封类，表示请求的成功或失败
 */
sealed class ResultState
