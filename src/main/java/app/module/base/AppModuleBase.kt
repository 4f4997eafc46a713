/*
 * Open base class for app modules that adds nothing to Placeholder.
 */
package app.module.base

import app.base.Placeholder

open class AppModuleBase : Placeholder() {}
