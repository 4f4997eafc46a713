/*
 * Every coroutine shares mScope, whose SupervisorJob keeps one child's failure from cancelling the
 * others. onCleared cancels the scope, so nothing keeps running after the view model is gone.
 * launchOnIO only switches dispatcher inside a coroutine that is already running, so blocking work
 * goes there and its result or exception returns to the caller.
 */
package com.melledor.common.base

import com.melledor.mvx.mvvm.BaseViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutines run on the main thread in a scope cancelled with the view model. launchOnMain posts a
 * failure to mException; launchOnMainTryCatch hands it to its own catch block instead.
 */
open class ACZBaseViewModel : BaseViewModel() {

    private val mScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun launchOnMain(block: suspend CoroutineScope.() -> Unit): Job {
        return launchOnMainTryCatch(block) {
            mException.postValue(it)
        }
    }

    fun launchOnMainTryCatch(
        tryBlock: suspend CoroutineScope.() -> Unit,
        catchBlock: suspend CoroutineScope.(Exception) -> Unit
    ): Job {
        return mScope.launch {
            try {
                tryBlock()
            } catch (e: Exception) {
                catchBlock(e)
            }
        }
    }

    /**
     * Runs the block on the IO dispatcher and hands back its result to the calling coroutine.
     */
    suspend fun <T> launchOnIO(block: suspend CoroutineScope.() -> T): T {
        // Exceptions thrown in block propagate to the calling coroutine, where launchOnMain's
        // catch sees them.
        return withContext(Dispatchers.IO, block)
    }

    override fun onCleared() {
        super.onCleared()
        mScope.cancel()
    }
}
