package com.melledor.common.entity

/**
 * Study status of the student (GET hp-client/index/getStuCourseStatus). No caller reads its fields yet.
 */
class StuCourseStatusBean
