/*
 * Turns epoch-millisecond timestamps into calendar checks and display text: same day, tomorrow,
 * this week, next week, after next week, relative labels, time-ago strings, day counts, ages and
 * compact date strings. Most day and week checks build a Calendar from the instant and then switch
 * it to GMT+8, so their fields are read in that offset. getDaysBetween, getAgeDescription and
 * formatDate, and the year checks in getTimeAgo and formatSmartTime, use the device default zone
 * instead. The week checks share one scheme: step back from Sunday, move to Monday 00:00, then
 * take Sunday 23:59:59.999 of that week and of the next. Callers pass the reference time in as
 * now, except that getTimeAgo reads its current year from the system clock, and nothing is stored
 * between calls.
 */
package app.utils2

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 时间工具类
 */
class DateUtils {

    /**
     * Every helper lives in the companion, so callers use DateUtils.name without an instance.
     */
    companion object {

        /**
         * 常用的日期格式化方法
         */
        fun formatDate(millis: Long, pattern: String): String {
            val date = Date(millis) // 将时间戳转换为Date对象
            // Formats in the device default time zone and locale, so the same millis can read
            // differently on another device; formatDateInZone fixes the zone instead.
            val formatter = SimpleDateFormat(pattern, Locale.getDefault())
            return formatter.format(date)
        }

        /**
         * 判断两个时间(Long型时间戳)是否为同一天
         */
        fun isSameDay(now: Long, millis: Long?): Boolean {
            // A missing millis never counts as the same day, so optional fields can be passed
            // straight in.
            if (millis == null) {
                return false
            }
            // 创建两个 Calendar 实例，并设置为指定时区
            val calendar1 = Calendar.getInstance()
            calendar1.setTime(Date(now))
            // Calling setTimeZone after setTime keeps the instant and recomputes the fields in
            // GMT+8, so the year and day read below are the GMT+8 date, not the device's.
            calendar1.setTimeZone(TimeZone.getTimeZone("GMT+8"))

            val calendar2 = Calendar.getInstance()
            calendar2.setTime(Date(millis))
            // Example: 2024-03-01T16:30Z and 2024-03-01T15:30Z are 00:30 on 2 March and 23:30 on 1
            // March in GMT+8, so they are not the same day.
            calendar2.setTimeZone(TimeZone.getTimeZone("GMT+8"))

            // 比较年、月、日是否相同
            return (calendar1[Calendar.YEAR] == calendar2[Calendar.YEAR]
                    && calendar1[Calendar.MONTH] == calendar2[Calendar.MONTH]
                    && calendar1[Calendar.DAY_OF_YEAR] == calendar2[Calendar.DAY_OF_YEAR])
        }

        /**
         * 判断 millis 所在的日期(GMT+8)是否早于 other 所在的日期
         */
        fun isBeforeDay(millis: Long, other: Long): Boolean {
            // Needs both an earlier instant and a different GMT+8 date; 23:00 and 23:30 on the
            // same GMT+8 day give false even though millis is smaller.
            return millis < other && !isSameDay(millis, other)
        }

        /**
         * 获取传入时间当天23:59:59.999的毫秒数
         */
        fun getEndOfDayMillis(millis: Long): Long {
            // 创建一个 Calendar 实例，并设置成传入的时间
            val calendar2 = Calendar.getInstance()
            calendar2.setTime(Date(millis))
            // The zone is switched before the sets so the hour fields refer to the GMT+8 day; any
            // instant on 5 May in GMT+8 maps to 5 May 23:59:59.999 +08:00, which is 15:59:59.999Z.
            calendar2.setTimeZone(TimeZone.getTimeZone("GMT+8"))
            // 将它的时分秒都设置为当天的最大值
            calendar2.set(Calendar.HOUR_OF_DAY, 23)
            calendar2.set(Calendar.MINUTE, 59)
            calendar2.set(Calendar.SECOND, 59)
            calendar2.set(Calendar.MILLISECOND, 999)
            // 返回这个时间的毫秒数
            return calendar2.getTimeInMillis()
        }


        /**
         * 判断时间是否为明天
         */
        fun isTomorrow(now: Long, millis: Long?): Boolean {
            // A missing millis is never tomorrow.
            if (millis == null) {
                return false
            }
            // 创建两个 Calendar 实例，并设置为指定时区
            val calendar1 = Calendar.getInstance()
            calendar1.setTime(Date(now))
            calendar1.setTimeZone(TimeZone.getTimeZone("GMT+8"))

            val calendar2 = Calendar.getInstance()
            calendar2.setTime(Date(millis))
            // now is moved forward one day below and compared by GMT+8 year, month and day of
            // year; add carries into the next month and year, so 31 Dec plus one is 1 Jan of the
            // next year.
            calendar2.setTimeZone(TimeZone.getTimeZone("GMT+8"))

            // 计算明天的时间
            calendar1.add(Calendar.DAY_OF_YEAR, 1)

            // 比较年、月、日是否相同
            return (calendar1[Calendar.YEAR] == calendar2[Calendar.YEAR] &&
                    calendar1[Calendar.MONTH] == calendar2[Calendar.MONTH] &&
                    calendar1[Calendar.DAY_OF_YEAR] == calendar2[Calendar.DAY_OF_YEAR])
        }

        /**
         * Alias of isInNextWeek with the same arguments and result.
         */
        fun isNextWeek(now: Long, targetMillis: Long?): Boolean = isInNextWeek(now, targetMillis)

        /**
         * 判断时间是否在下周内
         */
        fun isInNextWeek(now: Long, targetMillis: Long?): Boolean {
            // A missing target is never in next week.
            if (targetMillis == null) {
                return false
            }
            // 创建两个 Calendar 实例，并设置为指定时区
            val calendar1 = Calendar.getInstance()
            calendar1.setTime(Date(now))
            calendar1.setTimeZone(TimeZone.getTimeZone("GMT+8"))

            val calendar2 = Calendar.getInstance()
            calendar2.setTime(Date(targetMillis))
            calendar2.setTimeZone(TimeZone.getTimeZone("GMT+8"))

            // 判断当前日期是否为周日
            if (calendar1[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY) {
                // Sunday (DAY_OF_WEEK 1) steps back to Saturday (7) so the Monday offset below is
                // negative; without it Sunday gives 2 - 1 = +1 and jumps to the following Monday.
                calendar1.add(Calendar.DATE, -1) // 如果是周日，就往前推一天
            }
            // 计算本周的开始、结束时间和下周的结束时间
            calendar1.setFirstDayOfWeek(Calendar.MONDAY) // 设置周一为一周的第一天
            // Moves to this week's Monday, since the offset is 2 minus DAY_OF_WEEK: Wednesday (4)
            // adds -2 and Saturday (7) adds -5.
            calendar1.add(
                Calendar.DATE,
                calendar1.getFirstDayOfWeek() - calendar1[Calendar.DAY_OF_WEEK]
            ) //将日期移动到该周的周一
            calendar1[Calendar.HOUR_OF_DAY] = 0
            calendar1[Calendar.MINUTE] = 0
            calendar1[Calendar.SECOND] = 0
            calendar1[Calendar.MILLISECOND] = 0
            val weekStart = calendar1.getTimeInMillis()
            calendar1.add(Calendar.DATE, 6) // 将日期向后移动6天，得到周日
            calendar1.set(Calendar.HOUR_OF_DAY, 23)
            calendar1.set(Calendar.MINUTE, 59)
            calendar1.set(Calendar.SECOND, 59)
            calendar1.set(Calendar.MILLISECOND, 999)
            val weekEnd = calendar1.getTimeInMillis() // 当周的结束时间
            calendar1.add(Calendar.DATE, 7) // 下周的最后一天
            // weekEnd is this week's Sunday 23:59:59.999 in GMT+8 and nextWeekEnd the Sunday seven
            // days later, so next week is the range after weekEnd up to and including nextWeekEnd.
            val nextWeekEnd = calendar1.getTimeInMillis()
            // 比较目标日期是否在下周内
            return targetMillis > weekEnd && targetMillis <= nextWeekEnd
        }

        /**
         * 判断时间是否在下周后
         */
        fun isAfterNextWeek(now: Long, targetMillis: Long?): Boolean {
            // A missing target is never after next week; the week bounds below repeat the steps of
            // isInNextWeek, and only the final test differs.
            if (targetMillis == null) {
                return false
            }
            // 创建两个 Calendar 实例，并设置为指定时区
            val calendar1 = Calendar.getInstance()
            calendar1.setTime(Date(now))
            calendar1.setTimeZone(TimeZone.getTimeZone("GMT+8"))

            val calendar2 = Calendar.getInstance()
            calendar2.setTime(Date(targetMillis))
            calendar2.setTimeZone(TimeZone.getTimeZone("GMT+8"))

            // 判断当前日期是否为周日
            if (calendar1[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY) {
                calendar1.add(Calendar.DATE, -1) // 如果是周日，就往前推一天
            }
            // 计算本周的开始、结束时间和下周的结束时间
            calendar1.setFirstDayOfWeek(Calendar.MONDAY) // 设置周一为一周的第一天
            calendar1.add(
                Calendar.DATE,
                calendar1.getFirstDayOfWeek() - calendar1[Calendar.DAY_OF_WEEK]
            ) //将日期移动到该周的周一
            calendar1[Calendar.HOUR_OF_DAY] = 0
            calendar1[Calendar.MINUTE] = 0
            calendar1[Calendar.SECOND] = 0
            calendar1[Calendar.MILLISECOND] = 0
            val weekStart = calendar1.getTimeInMillis()
            calendar1.add(Calendar.DATE, 6) // 将日期向后移动6天，得到周日
            calendar1.set(Calendar.HOUR_OF_DAY, 23)
            calendar1.set(Calendar.MINUTE, 59)
            calendar1.set(Calendar.SECOND, 59)
            calendar1.set(Calendar.MILLISECOND, 999)
            val weekEnd = calendar1.getTimeInMillis() // 当周的结束时间
            calendar1.add(Calendar.DATE, 7) // 下周的最后一天
            // True only from Monday 00:00 two weeks ahead onward; for a Wednesday now, that is
            // anything after the Sunday eleven days later.
            val nextWeekEnd = calendar1.getTimeInMillis()
            // 比较目标日期是否在下周之后
            return targetMillis > nextWeekEnd
        }

        /**
         * Alias of isInThisWeek with the same arguments and result.
         */
        fun isThisWeek(now: Long, targetMillis: Long?): Boolean = isInThisWeek(now, targetMillis)

        /**
         * 判断时间是否在这周内
         */
        fun isInThisWeek(now: Long, targetMillis: Long?): Boolean {
            // A missing target is never in this week.
            if (targetMillis == null) {
                return false
            }
            // 创建两个 Calendar 实例，并设置为指定时区
            val calendar1 = Calendar.getInstance()
            calendar1.setTime(Date(now))
            calendar1.setTimeZone(TimeZone.getTimeZone("GMT+8"))

            val calendar2 = Calendar.getInstance()
            calendar2.setTime(Date(targetMillis))
            calendar2.setTimeZone(TimeZone.getTimeZone("GMT+8"))
            // 判断当前日期是否为周日
            if (calendar1[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY) {
                // The same Sunday step as in isInNextWeek, so a Sunday now belongs to the week
                // that began six days earlier.
                calendar1.add(Calendar.DATE, -1) // 如果是周日，就往前推一天
            }
            // 计算本周的开始时间和结束时间
            calendar1.setFirstDayOfWeek(Calendar.MONDAY) // 设置周一为一周的第一天
            calendar1.add(
                Calendar.DATE,
                calendar1.getFirstDayOfWeek() - calendar1[Calendar.DAY_OF_WEEK]
            ) //将日期移动到该周的周一
            calendar1[Calendar.HOUR_OF_DAY] = 0
            calendar1[Calendar.MINUTE] = 0
            calendar1[Calendar.SECOND] = 0
            calendar1[Calendar.MILLISECOND] = 0
            val weekStart = calendar1.getTimeInMillis()
            calendar1.add(Calendar.DATE, 6) // 将日期向后移动6天，得到周日
            calendar1.set(Calendar.HOUR_OF_DAY, 23)
            calendar1.set(Calendar.MINUTE, 59)
            calendar1.set(Calendar.SECOND, 59)
            calendar1.set(Calendar.MILLISECOND, 999)
            // Both ends are inclusive: Monday 00:00:00.000 and Sunday 23:59:59.999 in GMT+8 both
            // count as this week.
            val weekEnd = calendar1.getTimeInMillis() // 当周的结束时间

            // 比较目标日期是否在本周内
            return weekStart <= targetMillis && weekEnd >= targetMillis
        }


        /**
         * 获取相对日期文本
         */
        fun getRelativeDateText(now: Long, targetMillis: Long?): String {
            // A missing target yields an empty string; dateLong is the non-null value used in the
            // comparisons.
            val dateLong = targetMillis ?: return ""
            // 创建两个 Calendar 实例，并设置为指定时区
            val calendar1 = Calendar.getInstance()
            calendar1.setTime(Date(now))
            calendar1.setTimeZone(TimeZone.getTimeZone("GMT+8"))

            val calendar2 = Calendar.getInstance()
            calendar2.setTime(Date(targetMillis))
            // Both years are read here, before calendar1 is moved; they are GMT+8 years and only
            // decide whether a date before this week shows its year.
            calendar2.setTimeZone(TimeZone.getTimeZone("GMT+8"))

            // 获取今年的年份
            val yearOfNow = calendar1[Calendar.YEAR]
            // 获取要判断的年份
            val yearOfInput = calendar2[Calendar.YEAR]

            // 获取当前日期的开始时间和结束时间
            calendar1[Calendar.HOUR_OF_DAY] = 0
            calendar1[Calendar.MINUTE] = 0
            calendar1[Calendar.SECOND] = 0
            calendar1[Calendar.MILLISECOND] = 0
            val dayStart = calendar1.getTimeInMillis()
            calendar1[Calendar.HOUR_OF_DAY] = 23
            calendar1[Calendar.MINUTE] = 59
            calendar1[Calendar.SECOND] = 59
            calendar1[Calendar.MILLISECOND] = 999
            // dayStart and dayEnd bound now's GMT+8 date, and a target inside them falls through
            // to "Today"; calendar1 is still on today, so the Sunday check below sees now's
            // weekday.
            val dayEnd = calendar1.getTimeInMillis()

            // 判断当前日期是否为周日
            if (calendar1[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY) {
                calendar1.add(Calendar.DATE, -1) // 如果是周日，就往前推一天
            }
            // 计算本周的开始、结束时间和下周的结束时间
            calendar1.setFirstDayOfWeek(Calendar.MONDAY) // 设置周一为一周的第一天
            calendar1.add(
                Calendar.DATE,
                calendar1.getFirstDayOfWeek() - calendar1[Calendar.DAY_OF_WEEK]
            ) //将日期移动到该周的周一
            calendar1[Calendar.HOUR_OF_DAY] = 0
            calendar1[Calendar.MINUTE] = 0
            calendar1[Calendar.SECOND] = 0
            calendar1[Calendar.MILLISECOND] = 0
            val weekStart = calendar1.getTimeInMillis()
            calendar1.add(Calendar.DATE, 6) // 将日期向后移动6天，得到周日
            calendar1.set(Calendar.HOUR_OF_DAY, 23)
            calendar1.set(Calendar.MINUTE, 59)
            calendar1.set(Calendar.SECOND, 59)
            calendar1.set(Calendar.MILLISECOND, 999)
            val weekEnd = calendar1.getTimeInMillis() // 当周的结束时间
            calendar1.add(Calendar.DATE, 7) // 下周的最后一天
            val nextWeekEnd = calendar1.getTimeInMillis()
            // Outside today the branches are tried in order, so tomorrow beats the week branches,
            // and a target earlier this week but before today reaches the weekday-name branch.
            if (dayStart > dateLong || dayEnd < dateLong) {
                // Tomorrow covers instants after dayEnd and before dayEnd plus 86,400,000 ms,
                // which is the next GMT+8 calendar day; 24 * 60 * 60 * 1000 fits in an Int.
                if (dateLong > dayEnd && dateLong < dayEnd + 24 * 60 * 60 * 1000) {
                    return "Tomorrow"
                } else if (dateLong < weekStart) { // 本周以前的时间
                    // Before this week, a date from an earlier year reads like "Dec 30, 2023";
                    // otherwise it reads like "Mar 4, Monday", with no year.
                    if (yearOfNow > yearOfInput) {
                        val outputFormat: DateFormat = SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH)
                        return outputFormat.format(Date(targetMillis)) // 将Date对象转换为英文文本
                    } else {
                        val outputFormat: DateFormat = SimpleDateFormat("MMM d, EEEE", Locale.ENGLISH)
                        return outputFormat.format(Date(targetMillis)) // 将Date对象转换为英文文本
                    }
                } else if (dateLong <= weekEnd) { // 本周的时间
                    // None of these formatters sets a zone, so the weekday and date text come from
                    // the device default zone even though the ranges are in GMT+8.
                    return SimpleDateFormat("EEEE", Locale.ENGLISH).format(Date(targetMillis))
                } else if (dateLong < nextWeekEnd) { // 下周的时间
                    // The test here is a strict <, so an instant equal to nextWeekEnd goes to the
                    // last branch; Thursday of next week gives "Next Thursday".
                    return "Next " + SimpleDateFormat("EEEE", Locale.ENGLISH).format(Date(targetMillis))
                } else { // 下周以后的时间
                    val outputFormat: DateFormat =
                        SimpleDateFormat("MMM d, EEEE", Locale.ENGLISH) // 也可以使用其他区域设置
                    // Beyond next week the text never shows a year, for example "Jul 15, Monday".
                    return outputFormat.format(Date(targetMillis)) // 将Date对象转换为英文文本
                }
            }
            return "Today"
        }

        /**
         * 获取格式化后的时间字符串,如:刚刚，*分钟前，*小时前，07-08 09:35，2019-08-08 09:35
         */
        fun getTimeAgo(now: Long, timeMillis: Long): String {
            // Whole seconds elapsed, truncated toward zero; a future timeMillis gives a negative
            // value and lands in the first branch.
            val distanceTime = (now - timeMillis) / 1000 // 获取当前时间和传入时间的差值(秒)
            val minute = 60L // 定义一分钟的长度
            // 60 * 60 = 3600 seconds in an hour.
            val hour = minute * minute // 定义一小时的长度
            val ret: String
            if (distanceTime < minute) {
                ret = "刚刚"
            } else if (distanceTime < hour) {
                // 150 s gives 150 / 60 = 2, so "2分钟前"; minutes and hours both truncate.
                ret = (distanceTime / minute).toString() + "分钟前"
            } else if (distanceTime in hour..<24 * 60 * 60) {
                // Covers 3600 through 86,399 seconds; 7,199 s gives 1, so "1小时前".
                ret = (distanceTime / hour).toString() + "小时前"
            } else if (distanceTime >= 24 * 60 * 60) {
                val inputDate = Date(timeMillis) // 将传入的时间戳转换为 Date 对象
                val inputCalendar = Calendar.getInstance()
                inputCalendar.setTime(inputDate) // 设置日历为输入的日期
                val inputYear = inputCalendar[Calendar.YEAR] // 获取输入的年份
                // The current year comes from System.currentTimeMillis(), not from now, and both
                // years use the device default zone; the same year prints "MM-dd HH:mm", otherwise
                // the year is added.
                inputCalendar.setTimeInMillis(System.currentTimeMillis()) // 将日历设置为当前时间
                val currentYear = inputCalendar[Calendar.YEAR] // 获取当前的年份
                if (inputYear == currentYear) {
                    ret = formatDate(timeMillis, "MM-dd HH:mm")
                } else {
                    ret = formatDate(timeMillis, "yyyy-MM-dd HH:mm")
                }
            } else ret = ""
            return ret
        }

        /**
         *  获取两个时间戳之间的天数差
         */
        fun getDaysBetween(d1: Long, d2: Long): Int {
            // Both instants are cut to local midnight in the device default zone, so only calendar
            // dates count; the result is positive when d2 falls on a later date.
            val date1 = Date(d1)
            val date2 = Date(d2)
            val calendar1 = Calendar.getInstance()
            calendar1.setTime(date1)
            calendar1[Calendar.HOUR_OF_DAY] = 0
            calendar1[Calendar.MINUTE] = 0
            calendar1[Calendar.SECOND] = 0
            calendar1[Calendar.MILLISECOND] = 0
            val calendar2 = Calendar.getInstance()
            calendar2.setTime(date2)
            calendar2[Calendar.HOUR_OF_DAY] = 0
            calendar2[Calendar.MINUTE] = 0
            calendar2[Calendar.SECOND] = 0
            calendar2[Calendar.MILLISECOND] = 0

            // 两个零点之间的毫秒差换算为天数
            val interval = Math.round((calendar2.getTime().getTime() - calendar1.getTime().getTime()) / (1000.0 * 3600 * 24))
            // Rounding rather than truncating absorbs 23- or 25-hour days across a daylight-saving
            // change; 1 Mar 22:00 and 3 Mar 01:00 become midnights 48 hours apart and give 2.
            return interval.toInt()
        }

        /**
         * Uses the device default zone, and only the YEAR and MONTH differences reach the text, so
         * 31 Jan to 1 Feb counts as one month.
         */
        fun getAgeDescription(nowLong:Long, birthLong: Long): String {
            val birthday = Date(birthLong) // 设置你的出生日期

            val cal = Calendar.getInstance()
            cal.timeInMillis = nowLong

            // 如果当前日期在出生日期之前，返回"0岁"
            if (cal.timeInMillis < birthLong) {
                // A birth after now gives "0岁" rather than a negative age.
                return "0岁"
            }

            // 当前日期的年、月、日
            val currentYear = cal.get(Calendar.YEAR)
            val currentMonth = cal.get(Calendar.MONTH)
            val currentDay = cal.get(Calendar.DAY_OF_MONTH)

            // 出生日期的年、月、日
            cal.setTime(birthday)
            val birthYear = cal.get(Calendar.YEAR)
            val birthMonth = cal.get(Calendar.MONTH)
            val birthDay = cal.get(Calendar.DAY_OF_MONTH)

            // 计算岁数和月份
            var years = currentYear - birthYear
            var months = currentMonth - birthMonth

            // 如果月份差为负，向岁数借一年
            if (months < 0) {
                // MONTH is zero-based and this equals months + 12: born November 2020 (10), now
                // March 2023 (2), years 3 and months -8 become 2 and 4, so "2岁4个月".
                months = 12 - birthMonth + currentMonth
                years--
            }

            // After the carry checks, the same year and month gives "1个月" as a floor, under a year
            // gives "N个月", whole years give "N岁", and otherwise the text is "N岁M个月".
            if (months >= 12) {
                years++
                months -= 12
            }

            // 生成输出字符串
            return if (years == 0 && months == 0) {
                "1个月"  // 一个月
            } else if (years == 0 && months >= 0) {
                "$months"+"个月"
            } else if (years >= 0 && months == 0) {
                "$years"+"岁"
            } else {
                "$years"+"岁"+"$months"+"个月"
            }
        }

        /**
         * Alias of getAgeDescription.
         */
        fun getAge(nowLong: Long, birthLong: Long): String = getAgeDescription(nowLong, birthLong)

        /**
         * Alias of formatSmartTime.
         */
        fun formatTime(nowLong: Long, timeLong: Long): String = formatSmartTime(nowLong, timeLong)

        /**
         * 将时间戳格式化为 HH:mm(同一天)、MM-dd(同一年) 或 yyyy-MM-dd
         */
        fun formatSmartTime(nowLong:Long, timeLong: Long): String {

            // The same GMT+8 day prints only the time of day in GMT+8, for example "09:35".
            if (isSameDay(nowLong, timeLong)) {
                val timeZone = TimeZone.getTimeZone("GMT+8:00")
                return formatDateInZone(timeLong, "HH:mm", timeZone)
            }
            // 创建 Calendar 实例，设置为传入的时间
            val calendar2 = Calendar.getInstance()
            calendar2.setTime(Date(timeLong))

            // 获取要判断的年份
            val yearOfInput = calendar2[Calendar.YEAR]
            // Years are compared in the device default zone, and the output is formatted in GMT+8
            // with the default locale: the same year gives text like "07-08", otherwise text like
            // "2019-08-08".
            calendar2.setTimeInMillis(nowLong)
            val yearOfNow = calendar2[Calendar.YEAR]
            if (yearOfInput == yearOfNow) {
                val timeZone = TimeZone.getTimeZone("GMT+8:00")
                return formatDateInZone(timeLong, "MM-dd", timeZone)
            }
            val timeZone = TimeZone.getTimeZone("GMT+8:00")
            return formatDateInZone(timeLong, "yyyy-MM-dd", timeZone)
        }

        /**
         * Like formatDate but with the given zone set on the formatter; a new SimpleDateFormat is
         * built on each call, so no formatter instance is shared between threads.
         */
        private fun formatDateInZone(millis: Long, pattern: String, zone: TimeZone): String {
            val date = Date(millis) // 将时间戳转换为Date对象
            val formatter = SimpleDateFormat(pattern, Locale.getDefault())
            formatter.setTimeZone(zone)
            return formatter.format(date)
        }
    }

}
