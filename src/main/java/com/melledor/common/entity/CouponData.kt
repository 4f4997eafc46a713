/*
 * Holds the new user's first coupons, each with its amount as text, a name and a description.
 */
package com.melledor.common.entity

/**
 * First coupons of a new user (GET hp-client/coupon-info/listFirstCoupon).
 */
data class CouponData(
    var coupons: List<Coupon> = listOf()
) {
    data class Coupon(
        var couponAmount: String = "",
        var couponName: String = "",
        var couponDescription: String = ""
    )
}
