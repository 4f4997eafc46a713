package com.melledor.common.entity

/**
 * Answer of POST hp-common/oss-sign: the signature for an OSS request.
 */
data class OSSSignBean(
    var data: String = ""
)
