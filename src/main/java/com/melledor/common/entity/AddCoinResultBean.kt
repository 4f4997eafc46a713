package com.melledor.common.entity

/**
 * Answer of PUT hp-client/user/incrCoinCnt: the coin total after the increase and today's
 * allowance. The live screens also build one from the session's values when the request fails.
 */
data class AddCoinResultBean(
    var coinCnt: Int = 0,
    var addCoinCnt: Int = 0,
    var coinCntRemainToday: Int = 0,
    var dailyUserCoinCntLimit: Int = 0
)
