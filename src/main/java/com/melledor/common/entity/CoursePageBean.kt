package com.melledor.common.entity

/**
 * Home page content (GET hp-client/index/getIndexPage/v2). No caller reads its fields yet.
 */
class CoursePageBean
