package com.melledor.common.entity

/**
 * AI report of one lesson (GET hp-client/stu-course-detail-report/repeat/{courseDetailId}).
 * No caller reads its fields yet.
 */
class AIReportData
