/*
 * Holds a lazily built array of fully qualified application class names, currently one entry.
 */
package app.common

object ModuleApplicationConfig {
    val APPLICATION_LIST : Array<String> by lazy {
        arrayOf(
            MAIN_APPLICATION
        )
    }
    private const val MAIN_APPLICATION = "com.melledor.hippo.MainApplicationImpl"
}
