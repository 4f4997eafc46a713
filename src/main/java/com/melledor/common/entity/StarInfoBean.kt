package com.melledor.common.entity

/**
 * Stars earned on the speaking page at position.
 */
data class StarInfoBean(
    var starNum: Int = 0,
    var position: Int = 0
)
