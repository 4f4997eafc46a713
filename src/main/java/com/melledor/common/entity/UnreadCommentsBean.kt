package com.melledor.common.entity

/**
 * One unread teacher comment (GET hp-client/stu-visitable-report/listUnRead). No caller reads its fields yet.
 */
class UnreadCommentsBean
