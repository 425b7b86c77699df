/*
 * Checks two helpers: EventQueue, which holds events until a listener is set and dequeue is
 * called, and CompositeDisposable, which disposes each child once and leaves children added after
 * dispose untouched.
 */
package com.zalberio.player.core

import com.zalberio.player.PlayerEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class CoreTest {
    @Test
    fun eventQueueBuffersUntilListenerComes() {
        val queue = EventQueue()
        val got = mutableListOf<EventQueue.EventType>()
        queue.success(PlayerEvent.StartPictureInPicture)
        queue.success(PlayerEvent.StopPictureInPicture)
        // No listener is set yet, so both events stay queued.
        assertEquals(0, got.size)
        queue.onEvent = { got += it }
        // Dequeue hands the queued events over in order, and the later event goes straight to the
        // listener.
        queue.dequeue()
        queue.success(PlayerEvent.StartPictureInPicture)
        val bodies = listOf(PlayerEvent.StartPictureInPicture, PlayerEvent.StopPictureInPicture, PlayerEvent.StartPictureInPicture)
        // Each event arrives wrapped in Success with its body.
        assertEquals(bodies.map { EventQueue.EventType.Success(it.getBody()) }, got)
    }

    @Test
    fun compositeDisposableDisposesEachChildOnce() {
        val runs = IntArray(3)
        val composite = CompositeDisposable()
        val children = (0..2).map { i -> ActionDisposable { runs[i]++ } }
        composite += children[0]
        composite += children[1]
        composite.dispose()
        // A second dispose runs no child again.
        composite.dispose()
        // A child added after dispose is neither run nor marked disposed.
        composite += children[2]
        assertEquals(listOf(1, 1, 0), runs.toList())
        assertFalse(children[2].isDisposed)
    }
}
