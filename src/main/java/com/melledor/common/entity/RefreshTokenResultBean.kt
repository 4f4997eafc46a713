package com.melledor.common.entity

/**
 * Answer of POST hp-common/oauth/refreshToken: the new token and the coin total.
 */
data class RefreshTokenResultBean(
    var coinCnt: Int = 0,
    var accessToken: String = ""
)
