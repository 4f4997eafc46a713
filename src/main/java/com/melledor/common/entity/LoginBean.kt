/*
 * Parcels only accessToken, id and phone, in that order; createFromParcel reads them back in the
 * same order into the first three constructor parameters, so the profile fields come back at their
 * defaults.
 */
package com.melledor.common.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * Answer of the SMS login: the user's id, phone, access token and profile (isNewUser 1: no
 * profile yet). Passed to the profile screen as the "user_info" extra (id, token and phone only).
 */
data class LoginBean(
    var accessToken: String = "",
    var id: Long = 0,
    var phone: String = "",
    var enName: String = "",
    var portrait: String = "",
    var sex: Int = 0,
    var birDate: Long = 0,
    var isNewUser: Int = 0
) : Parcelable {

    /**
     * The write order here must match the reads in createFromParcel; changing one side alone mixes
     * up the values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accessToken)
        parcel.writeLong(id)
        parcel.writeString(phone)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LoginBean> {
        override fun createFromParcel(parcel: Parcel): LoginBean =
            LoginBean(parcel.readString() ?: "", parcel.readLong(), parcel.readString() ?: "")

        override fun newArray(size: Int): Array<LoginBean?> = arrayOfNulls(size)
    }
}
