package com.melledor.common.entity

import java.io.Serializable

/**
 * First coupons of a new user (GET hp-client/coupon-info/listFirstCoupon).
 */
data class CouponData(
    var coupons: List<Coupon> = listOf()
) : Serializable {
    data class Coupon(
        var couponAmount: String = "",
        var couponName: String = "",
        var couponDescription: String = ""
    ) : Serializable
}
