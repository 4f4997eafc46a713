/*
 * Nests each word's score in Scores, so a word's value is read as words[i].scores.overall.
 */
package com.melledor.common.entity

/**
 * Result of the speech scoring: the overall score and the score of each word (0..100).
 */
data class SpeakingScore(
    var overall: Int = 0,
    var words: List<Word> = listOf()
) {
    data class Word(
        var word: String = "",
        var scores: Scores = Scores()
    )

    data class Scores(
        var overall: Int = 0
    )
}
