/*
 * Event data carrying a position and a delayTime that defaults to 1000.
 */
package app.event

data class NextQuestionEvent(
    val position: Int,
    val delayTime: Long = 1000
)
