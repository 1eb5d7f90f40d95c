// Stand-in for Play services Tasks: a task is complete when it is made and calls its listener at once.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(private val value: T?, val exception: Exception? = null) {
    val isComplete = true
    val isCanceled = false
    val isSuccessful get() = exception == null

    @Suppress("UNCHECKED_CAST")
    val result: T get() = value as T

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = apply { listener.onComplete(this) }
}
