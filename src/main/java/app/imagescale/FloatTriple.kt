/*
 * Immutable holder for three Float values accessed by position.
 */
package app.imagescale

class FloatTriple(val first: Float, val second: Float, val third: Float)
