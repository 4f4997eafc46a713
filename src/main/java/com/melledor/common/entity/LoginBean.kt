package com.melledor.common.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * Answer of the SMS login: the user's id, phone and access token. Passed to the profile
 * screen as the "user_info" extra.
 */
data class LoginBean(
    var accessToken: String = "",
    var id: Long = 0,
    var phone: String = ""
) : Parcelable {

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
