package app.module.base

/**
 * The models' common base, under the name most models use.
 */
typealias ACZBaseModel = AppModuleBase
