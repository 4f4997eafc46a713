package com.melledor.common.entity

/**
 * Client configuration (GET hp-client/client-config).
 */
data class ConfigBean(
    var dailyCoinCntLimit: Int = 0,
    var aheadEnterRoomTime: Int = 0,
    var slogan: String = ""
)
