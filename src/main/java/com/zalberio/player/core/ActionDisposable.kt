/*
 * Runs the wrapped action on disposal. Errors and unchecked exceptions are rethrown unchanged, and
 * checked ones are wrapped in RuntimeException.
 */
package com.zalberio.player.core

class ActionDisposable(private val action: Action) : ReferenceDisposable<Action>(action) {
    override fun onDisposed(value: Action) {
        try {
            action.run()
        } catch (e: Throwable) {
            when (e) {
                is Error -> throw e
                is RuntimeException -> throw e
                else -> throw RuntimeException(e)
            }
        }
    }
}
