package com.melledor.common.entity

/**
 * Unread notice count (GET hp-client/notice/unReadMsgCnt). No caller reads its fields yet.
 */
class CommentUnreadMsgBean
