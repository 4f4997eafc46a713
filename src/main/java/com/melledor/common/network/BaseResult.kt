/*
 * Response envelope of status fields plus a payload, which transform wraps alone in Optional.
 */
package com.melledor.common.network

import app.net.Optional

data class BaseResult<T>(
	var errorCode: Int,
	var errorMessage: String,
	var currentTime: String,
	var currentTimestamp: Long,
	var success: Boolean,
	var data: T
) {

	fun transform(): Optional<T> {
		return Optional(data)
	}
}
