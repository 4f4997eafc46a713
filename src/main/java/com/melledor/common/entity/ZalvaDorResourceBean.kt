/*
 * Holds a picture book as its id, resource version and pages. ZalvaDorPage and its PickBookAudio
 * subtitles are Parcelable, so pages can be put into an Intent or Bundle; the outer bean is not.
 */
package com.melledor.common.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * One picture book (GET hp-client/pic-book/{id}): its pages, page type 1 being the cover.
 */
data class ZalvaDorResourceBean(
    var id: Int = 0,
    var resourceVersion: Int = 0,
    var pages: List<ZalvaDorPage> = listOf()
) {
    data class ZalvaDorPage(
        var type: Int = 0,
        var picUrl: String = "",
        var audioUrl: String = "",
        val pickBookAudioList: List<PickBookAudio>? = null
    ) : Parcelable {

        /**
         * Writes type, picUrl, audioUrl and then the subtitle list; createFromParcel reads them in
         * exactly this order.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(type)
            parcel.writeString(picUrl)
            parcel.writeString(audioUrl)
            // writeTypedList writes a null list as length -1, which createTypedArrayList reads
            // back as null, so a page without subtitles keeps null.
            parcel.writeTypedList(pickBookAudioList)
        }

        override fun describeContents(): Int = 0

        /**
         * Naming the companion CREATOR gives the class the static CREATOR field Android looks up
         * when unparcelling.
         */
        companion object CREATOR : Parcelable.Creator<ZalvaDorPage> {
            override fun createFromParcel(parcel: Parcel): ZalvaDorPage = ZalvaDorPage(
                parcel.readInt(),
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.createTypedArrayList(PickBookAudio)
            )

            override fun newArray(size: Int): Array<ZalvaDorPage?> = arrayOfNulls(size)
        }
    }

    /**
     * The subtitle of a page's audio.
     */
    data class PickBookAudio(
        var enSubTitle: String = ""
    ) : Parcelable {

        /**
         * A subtitle has only enSubTitle, so one string is all it parcels to.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(enSubTitle)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<PickBookAudio> {
            override fun createFromParcel(parcel: Parcel): PickBookAudio =
                PickBookAudio(parcel.readString() ?: "")

            override fun newArray(size: Int): Array<PickBookAudio?> = arrayOfNulls(size)
        }
    }
}
