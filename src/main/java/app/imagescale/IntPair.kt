/*
 * Immutable holder for two Int values accessed by position.
 */
package app.imagescale

class IntPair(val first: Int , val second: Int)
