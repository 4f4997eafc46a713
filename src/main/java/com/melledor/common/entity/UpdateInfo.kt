/*
 * Pairs the update type with the version to install; both classes are Serializable, so the whole
 * object can go through Java serialization.
 */
package com.melledor.common.entity

import java.io.Serializable

/**
 * App update check (GET hp-client/profile/{appId}/{buildId}): updateType 1 optional, 2 forced,
 * 3 an update that shows no dialog.
 */
data class UpdateInfo(
    var updateType: Int = 0,
    var versionInfo: VersionInfo = VersionInfo()
) : Serializable {
    data class VersionInfo(
        var buildId: Int = 0,
        var buildVersion: String = "",
        var url: String = "",
        var remark: String = ""
    ) : Serializable
}
