/*
 * Turns completion of a Firebase task that carries no value into a coroutine result: success
 * resumes with true, and failure resumes the continuation with an exception.
 */
package io.github.dorbevio

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class KFirebaseAuthApplyActionWithCodeListener(
    private val cont: CancellableContinuation<Result<Boolean>>,
) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            cont.resume(Result.success(true))
        } else {
            // A cancelled task is unsuccessful but has no exception, so a generic one is used in
            // its place.
            cont.resumeWithException(
                task.exception ?: Exception("Unknown error occurred."),
            )
        }
    }
}
