/*
 * Connects the event queue to a Flutter event channel. onListen installs a callback that forwards
 * each event type to the sink, then flushes anything buffered before the listener arrived.
 */
package com.zalberio.player.core

import io.flutter.plugin.common.EventChannel

class EventStreamHandler(private val eventQueue: EventQueue) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
        eventQueue.onEvent = {
            when (it) {
                is EventQueue.EventType.Success -> eventSink?.success(it.event)
                is EventQueue.EventType.Failure -> eventSink?.error(it.code, it.message, it.details)
                is EventQueue.EventType.EndOfStream -> eventSink?.endOfStream()
            }
        }

        eventQueue.dequeue()
    }

    override fun onCancel(arguments: Any?) {
        // After cancel, new events buffer in the queue until the next onListen.
        eventQueue.onEvent = null
    }
}
