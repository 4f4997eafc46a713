/*
 * Models a lesson as a tree: the bean lists Sections, each Section lists Resources, and each
 * Resource carries its Elements, Options, subtitled PickBookAudio entries and, in test sections,
 * the student's TestAnswer. Every class in the tree implements Serializable because Java
 * serialization throws NotSerializableException at the first field whose class does not, so any
 * nested type added must implement it too. sections, resources and optionList can be changed in
 * place; the other lists are read-only. TestAnswer's generated equals compares speakingWordsScore
 * by array reference, as a data class does for every array, so equal scores in two arrays do not
 * make equal answers.
 */
package com.melledor.common.entity

import java.io.Serializable

/**
 * Resources of one AI lesson (GET hp-client/course-detail/resource/{courseDetailId}): its
 * sections in study order and the urls of every file the lesson needs.
 */
data class LessonResourceDetailBean(
    var id: Int = 0,
    var hasAllSectionComplete: Boolean = false,
    var resourceUrls: List<String> = listOf(),
    var sections: MutableList<Section> = mutableListOf()
) : Serializable {

    /**
     * One section (link) of the lesson. type is the section kind (201..211, 215); unlocked and
     * complete are filled in from the student's progress.
     */
    data class Section(
        var id: Int = 0,
        var type: Int = 0,
        var courseDetailId: Int = 0,
        var title: String = "",
        var unlocked: Boolean = false,
        var complete: Boolean = false,
        var bgColor: String? = null,
        var mpIcon: String? = null,
        var incompleteMpIcon: String? = null,
        var startPageCover: String? = null,
        var startPageText: String? = null,
        var startPageAudio: String? = null,
        var courseInteractiveTemplate: CourseInteractiveTemplate = CourseInteractiveTemplate(),
        var resources: MutableList<Resource> = mutableListOf()
    ) : Serializable {

        /**
         * Keeps only its type, which is separate from the Section's own type field; it must stay
         * Serializable for a Section holding it to serialize.
         */
        data class CourseInteractiveTemplate(
            var type: Int = 0
        ) : Serializable

        /**
         * One page or question of a section. testAnswer holds the student's answer in test
         * sections.
         */
        data class Resource(
            var type: Int = 0,
            var courseStudyExercisesDetailId: Int = 0,
            var exercisesType: Int = 0,
            var name: String = "",
            var title: String = "",
            var portrait: String = "",
            var videoUrl: String = "",
            var videoUrls: List<String>? = null,
            var completePicUrl: String = "",
            var text: String = "",
            var audioUrl: String = "",
            var audioUrls: List<String>? = null,
            var picUrl: String = "",
            var picUrls: List<String> = listOf(),
            var pickBookAudioList: List<PickBookAudio> = listOf(),
            var theFirstQuestionOfThisType: Boolean? = null,
            var elementList: List<Element> = listOf(),
            var randomElementList: List<Element>? = null,
            var optionList: MutableList<Option>? = null,
            var testAnswer: TestAnswer? = null
        ) : Serializable {

            /**
             * One word/picture element; two equal elements make a matching pair.
             */
            data class Element(
                var text: String = "",
                var picUrl: String = "",
                var audioUrl: String = ""
            ) : Serializable

            /**
             * The audio of a story or speaking page with its English and Chinese subtitles.
             */
            data class PickBookAudio(
                var audioUrl: String = "",
                var enSubTitle: String = "",
                var cnSubTitle: String = ""
            ) : Serializable

            /**
             * One choice of a question; isRight is 1 for the right one.
             */
            data class Option(
                var content: String = "",
                var isRight: Int = 0,
                var exercisesElementId: Int = 0
            ) : Serializable

            /**
             * The student's answer in a test section: the chosen option, the matched pairs (left
             * row to right row), or the recording and its word scores.
             */
            data class TestAnswer(
                var optionPosition: Int? = null,
                var matchElementPositionMap: Map<Int, Int>? = null,
                var answerAudioUrl: String? = null,
                var speakingWordsScore: IntArray? = null
            ) : Serializable
        }
    }
}
