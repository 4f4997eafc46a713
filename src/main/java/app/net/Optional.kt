/*
 * Nullable mutable holder; isNull reports whether data is currently null.
 */
package app.net

data class Optional<T>(var data: T?) {
    fun isNull() = data == null
}
