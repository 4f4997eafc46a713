package com.melledor.common.entity

/**
 * One banner of GET /hp-common/banner-info/listByType.
 */
data class BannerBean(
    var picUrl: String = "",
    var jumpUrl: String = ""
)
