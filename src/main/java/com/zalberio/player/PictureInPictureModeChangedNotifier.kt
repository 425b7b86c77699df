package com.zalberio.player

/**
 * Implemented by the host activity so a plugin can hear when the activity enters or leaves
 * picture-in-picture mode.
 */
interface PictureInPictureModeChangedNotifier {
    fun setListener(l: Listener?)

    interface Listener {
        fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean)
    }
}
