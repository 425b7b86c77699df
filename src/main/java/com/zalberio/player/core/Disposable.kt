package com.zalberio.player.core

interface Disposable {
    val isDisposed: Boolean
    fun dispose()
}
