/*
 * Activity events placed on the event queue; the user-leave-hint event's body holds only its type
 * string.
 */
package com.zalberio.player

import com.zalberio.player.core.EventQueue

sealed class ActivityEvent : EventQueue.Event {
    object OnUserLeaveHint : ActivityEvent() {
        override fun getBody(): Map<String, Any?> {
            return mapOf(
                "type" to "on_user_leave_hint",
            )
        }
    }
}
