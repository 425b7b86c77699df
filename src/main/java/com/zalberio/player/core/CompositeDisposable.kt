/*
 * Collects disposables so they can be disposed together. The list is replaced with a copy under a
 * lock on each add. Disposal swaps the list for null and then disposes each child, and any later
 * add is ignored.
 */
package com.zalberio.player.core

class CompositeDisposable : Disposable {
    private var disposables: List<Disposable>? = emptyList()
    override val isDisposed: Boolean
        get() = _isDisposed
    @Volatile
    private var _isDisposed: Boolean = false

    override fun dispose() {
        if (_isDisposed) return
        val oldSources = synchronized(this) {
            if (_isDisposed) return
            _isDisposed = true

            val oldSources = disposables
            disposables = null
            oldSources
        }

        // Children are disposed after the lock is released, so their dispose calls run without
        // holding this object's monitor.
        oldSources?.run {
            forEach { it.dispose() }
        }
    }

    operator fun plusAssign(other: Disposable) {
        if (isDisposed) return
        synchronized(this) {
            // A disposable added after disposal is dropped without being disposed.
            if (isDisposed) return@synchronized
            val newSources = disposables?.toMutableList() ?: mutableListOf<Disposable>()
            newSources.add(other)
            disposables = newSources
        }
    }
}
