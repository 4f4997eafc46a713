/*
 * Immutable event data pairing a position with a starNum value.
 */
package app.event

data class ShowStarDialogEvent(
    val position: Int,
    val starNum: Int
)
