/*
 * Holds a push's title lines and, in Content, the target type with its param kept as an unparsed
 * JSON string.
 */
package com.melledor.common.entity

/**
 * A push message: its title lines and what it opens (content.type 0, 1 or 2; param is a JSON
 * object such as {"classSchId":1,"classCampId":2}).
 */
data class PushBean(
    var title: String = "",
    var subTitle: String = "",
    var content: Content? = null
) {
    data class Content(
        var type: Int = 0,
        var param: String? = null
    )
}
