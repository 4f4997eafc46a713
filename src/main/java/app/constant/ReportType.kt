/*
 * Integer codes for first- and second-generation reports.
 */
package app.constant

class ReportType {

    companion object{

        //一代报告
        const val TYPE_FIRST = 0
        //二代报告
        const val TYPE_SECOND = 1

    }
}
