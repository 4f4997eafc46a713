/*
 * Defines the course-list view and presenter: the presenter loads courses, and the view shows them
 * and reports errors.
 */
package app.mycourse.contract

import app.listener.CompletionListener
import app.listener.ErrorListener

interface MyCourseContract {


    interface MyCourseView : ErrorListener {
        //显示课程
        fun showCourses()
    }

    interface MyCoursePresenter : CompletionListener {
        //获取课程
        fun loadCourses()
    }
}
