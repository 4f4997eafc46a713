package com.melledor.common.entity

/**
 * Coin counts of the user (GET hp-client/user/coinCnt).
 */
data class CoinCntBean(
    var coinCnt: Int = 0,
    var coinCntRemainToday: Int = 0,
    var dailyUserCoinCntLimit: Int = 0
)
