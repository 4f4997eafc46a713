/*
 * Immutable event data pairing a position with an isDismiss flag.
 */
package app.event

data class StarDialogDismissEvent(
    val position: Int,
    val isDismiss: Boolean
)
