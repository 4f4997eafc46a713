/*
 * Contract for a module to run setup with the application instance.
 */
package app.common

import android.app.Application

interface ModuleInitializer {
    fun initialize(app: Application)
}
