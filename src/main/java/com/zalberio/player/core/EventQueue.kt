/*
 * Buffers events until a listener is set in onEvent, then delivers them in order. enqueue appends
 * under a lock and then calls dequeue. dequeue takes the whole buffer, sets it to null and replays
 * it outside the lock. With no listener, events keep accumulating, and dequeue must be called
 * again once one is attached.
 */
package com.zalberio.player.core

class EventQueue {
    var onEvent: ((EventType) -> Unit)? = null
    private var sources: List<EventType>? = emptyList()
    @Volatile
    private var isDisposed = false

    private fun enqueue(eventType: EventType) {
        if (isDisposed) return
        synchronized(this) {
            if (isDisposed) return
            // A new list is built each time, so a list already taken by dequeue is never mutated.
            val newSources = sources?.toMutableList() ?: mutableListOf<EventType>()
            newSources.add(eventType)
            sources = newSources
        }
        dequeue()
    }

    fun dequeue() {
        // A null buffer means everything buffered has already been handed out.
        if(onEvent == null || sources == null || isDisposed) return
        val oldSources = synchronized(this) {
            if (isDisposed) return
            val oldSources = sources
            sources = null
            oldSources
        }

        oldSources?.run {
            forEach { onEvent?.invoke(it) }
        }
    }

    /**
     * Ends the stream of an attached listener, then drops any buffered events and detaches the
     * listener.
     */
    fun dispose() {
        if (isDisposed) return
        // With no listener, EndOfStream stays buffered and is discarded by the block below.
        enqueue(EventType.EndOfStream)
        synchronized(this) {
            if (isDisposed) return
            isDisposed = true
            sources = null
            onEvent = null
        }
    }

    fun success(event: Event) =
        enqueue(EventType.Success(event.getBody()))

    interface Event {
        fun getBody(): Map<String, Any?>
    }

    sealed class EventType {
        data class Success(val event: Map<String, Any?>) : EventType()
        data class Failure(val code: String?, val message: String?, val details: Any?) :
            EventType()

        object EndOfStream : EventType()
    }
}
