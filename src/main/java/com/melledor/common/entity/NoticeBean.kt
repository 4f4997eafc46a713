package com.melledor.common.entity

/**
 * One notice (GET hp-client/notice/list). No caller reads its fields yet.
 */
class NoticeBean
