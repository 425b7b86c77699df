/*
 * Width and height pair that Android can parcel.
 */
package com.zalberio.player

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Size(
    val width: Int,
    val height: Int,
) : Parcelable
