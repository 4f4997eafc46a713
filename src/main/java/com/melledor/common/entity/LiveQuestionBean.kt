/*
 * Parses the action file into a resource address and a list of Questions; timing sits on Question,
 * while text and layout sit on Content and Pose.
 */
package com.melledor.common.entity

/**
 * The action file of a live class (fetched from its actionUrl): the questions shown during the
 * class and the address of their resource files.
 */
data class LiveQuestionBean(
    var resourceUrl: String? = null,
    var questions: List<Question>? = null
) {
    /**
     * Points resourceUrl at the downloaded copies: each file of the list, by name, in folderPath.
     */
    fun setResourceUrl(folderPath: String, files: List<String>) {
        // Keeps only the name after the last slash, so every file maps directly into folderPath,
        // and joins the paths with commas. Example: folderPath /data/q with a/b/x.png and y.mp3
        // gives /data/q/x.png,/data/q/y.mp3; an empty list gives an empty resourceUrl.
        resourceUrl = files.joinToString(",") { "$folderPath/${it.substringAfterLast("/")}" }
    }

    /**
     * One question: when it starts (beginMS/beginTime in the live stream, beginTimeMill in the
     * playback, ms), how long it stays disabled and then open for answers (s), and its content.
     */
    data class Question(
        var id: Int = 0,
        var type: Int = 0,
        var beginMS: Long? = null,
        var beginTime: Long? = null,
        var beginTimeMill: Long = 0,
        var answerDuration: Int = 0,
        var disableDuration: Int = 0,
        var hasUserAnswer: Boolean? = null,
        var content: Content = Content()
    )

    /**
     * Text and options of a question. Sizes and positions are fractions of the screen (values
     * of 1 and more are per mille).
     */
    data class Content(
        var text: String = "",
        var titlePose: Pose? = null,
        var options: List<String> = listOf(),
        var optionWidths: List<Float> = listOf(),
        var optionHeights: List<Float> = listOf(),
        var xOptionPoses: List<Float> = listOf(),
        var yOptionPoses: List<Float> = listOf()
    )

    /**
     * Placement of the title (titlePose), in the same screen-fraction units as the option lists.
     */
    data class Pose(
        var x: Float = 0f,
        var y: Float = 0f,
        var width: Float = 0f,
        var height: Float = 0f
    )
}
