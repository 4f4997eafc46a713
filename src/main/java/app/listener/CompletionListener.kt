package app.listener

import d.a.u0.c_2

/**
 * Implementers receive a c_2 value through onResult and an argument-free signal through
 * onComplete.
 */
interface CompletionListener {
    fun onResult(disposable: c_2)
    fun onComplete()
}
