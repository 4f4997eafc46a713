/*
 * Holds one section's study record: section totals (stars, speak count, spend time) sit beside the
 * list of Question answers, and the ids tie the record to the lesson, the class schedule and the
 * study task. The nullable fields such as taskId, endTime and callVideoTime stay null until
 * something sets them. questions starts null, not empty, so code adding an answer must create the
 * list first.
 */
package com.melledor.common.entity

import com.google.gson.Gson

/**
 * Study report of one lesson section, kept while the section is studied and posted to
 * hp-client/course-section/saveReport. questions holds one entry per answered question.
 */
data class DalvaLorUploadLinkDataBean(
    var courseDetailId: Int = 0,
    var classSchId: Int = 0,
    var starCnt: Int = 0,
    var speakCnt: Int = 0,
    var courseSectionId: Int = 0,
    var spendTime: Long = 0,
    var attach: String? = null,
    var questions: MutableList<Question>? = null,
    var taskId: String? = null,
    var reportCourseSectionId: Int? = null,
    var startTime: Long = 0,
    var endTime: Long? = null,
    var callVideoTime: Long? = null
) {
    /**
     * The answer to one question: stars, times read aloud, time spent (ms) and score, plus what
     * the question type records (chosen option, recording, texts, counts).
     */
    data class Question(
        var id: Int = 0,
        var starCnt: Int = 0,
        var speakCnt: Int = 0,
        var spendTime: Long = 0,
        var accuracy: Int = 0,
        var spokenContent: String = "",
        var pronunciationError: String? = null,
        var exercisesElementId: Int? = null,
        var exercisesType: Int = 0,
        var content: String? = null,
        var mistake: Int? = null,
        var chooseWrongNum: Int? = null,
        var finalAnswer: String? = null,
        var isQuiz: Int? = null,
        var auditoryTestText: String? = null,
        var answerType: Int? = null,
        var recordTime: Long? = null,
        var starNum: Int? = null,
        var choose_content: String? = null,
        var translationTime: Long? = null,
        var sceneShowCount: Int? = null,
        var printTheWroldNumber: String? = null
    ) {
        /**
         * What a video question records: the video and how long each viewing lasted (ms).
         * toString gives the JSON that is sent as the question's attach text.
         */
        data class Attach(
            var videoUrl: String? = null,
            var totalVideoTime: Long = 0,
            var videoTimes: MutableList<Long>? = null
        ) {
            /**
             * Serializes the whole Attach with a new Gson on each call; Gson leaves null fields
             * out by default. Example: Attach(null, 5000, [2000, 3000]) gives
             * {"totalVideoTime":5000,"videoTimes":[2000,3000]}, with no videoUrl key.
             */
            override fun toString(): String = Gson().toJson(this)
        }
    }
}
