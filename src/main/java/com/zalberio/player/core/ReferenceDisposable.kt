package com.zalberio.player.core

import java.util.concurrent.atomic.AtomicReference

abstract class ReferenceDisposable<T : Any>(value: T) : Disposable {
    private val reference = AtomicReference<T?>(value)
    override val isDisposed: Boolean
        get() = reference.get() == null

    /** Only the first call takes the value out, so onDisposed runs once. */
    override fun dispose() {
        reference.getAndSet(null)?.let { onDisposed(it) }
    }

    protected abstract fun onDisposed(value: T)
}
