package com.melledor.common.entity

/**
 * An error as written to the local log before it is uploaded.
 */
data class LocalErrorLogBean(
    var errorType: Int = 0,
    var errorCode: Int = 0,
    var errorMessage: String = "",
    var otherDescription: String = ""
)
