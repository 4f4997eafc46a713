/*
 * Immutable holder for four Double values accessed by position.
 */
package app.imagescale

class DoubleQuad(val first: Double, val second: Double, val third: Double, val fourth: Double)
