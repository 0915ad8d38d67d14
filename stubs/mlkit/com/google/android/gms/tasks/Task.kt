// Stand-in for com.google.android.gms.tasks.Task (Google Play services), which the JVM host does not
// have; it carries the result of the ML Kit text recognition stand-in. Only the members the app
// calls: listeners are run on the main thread, as Play services' Task runs them by default.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<TResult> internal constructor() {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val pending = mutableListOf<Runnable>()
    private var complete = false
    private var result: TResult? = null
    private var exception: Exception? = null

    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> = whenComplete {
        @Suppress("UNCHECKED_CAST")
        if (exception == null) listener.onSuccess(result as TResult)
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> = whenComplete {
        exception?.let { listener.onFailure(it) }
    }

    private fun whenComplete(action: Runnable): Task<TResult> {
        synchronized(this) {
            if (!complete) {
                pending += action
                return this
            }
        }
        mainHandler.post(action)
        return this
    }

    /** Called once by the stand-in's worker thread with the result or the failure. */
    internal fun finish(value: TResult?, error: Exception?) {
        val actions = synchronized(this) {
            result = value
            exception = error
            complete = true
            pending.toList().also { pending.clear() }
        }
        actions.forEach { mainHandler.post(it) }
    }
}

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
