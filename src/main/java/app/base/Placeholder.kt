/*
 * Open base class with no members, available for subclassing.
 */
package app.base

open class Placeholder
