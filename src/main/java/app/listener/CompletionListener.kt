package app.listener

import io.reactivex.disposables.Disposable as c_2

/**
 * Implementers receive a c_2 value through onResult and an argument-free signal through
 * onComplete.
 */
interface CompletionListener {
    fun onResult(disposable: c_2)
    fun onComplete()
}
