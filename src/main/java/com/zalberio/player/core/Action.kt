package com.zalberio.player.core

fun interface Action {
    fun run()
}
