/*
 * Integer codes for lesson activity types, grouped by thousands so that the leading digit names
 * the group and the trailing digits name a variant within it.
 */
package app.constant

// 课程活动类型
class ExercisesType {
    companion object {
        const val TYPE_1001 = 1001
        const val TYPE_1002 = 1002

        const val TYPE_2001 = 2001
        const val TYPE_2002 = 2002

        const val TYPE_3001 = 3001
        const val TYPE_3002 = 3002
        const val TYPE_3003 = 3003

        const val TYPE_4001 = 4001

        const val TYPE_5001 = 5001

        const val TYPE_6001 = 6001
        const val TYPE_6002 = 6002

        const val TYPE_7001 = 7001

        const val TYPE_8001 = 8001

    }
}
