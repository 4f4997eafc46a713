package app.listener

import io.reactivex.disposables.Disposable

/**
 * Implementers receive a Disposable value through onResult and an argument-free signal through
 * onComplete.
 */
interface CompletionListener {
    fun onResult(disposable: Disposable)
    fun onComplete()
}
