package com.melledor.common.entity

/**
 * A random English name (GET /hp-common/name-template/getRandom).
 */
data class RandomNameData(
    var enName: String = ""
)
