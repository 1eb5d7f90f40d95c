/*
 * Completes a coroutine that waits on credential sign-in. On success it stores the Firebase user
 * in KFirebaseAuth and resumes with its model form. On failure it resumes with the task's
 * exception or a generic one.
 */
package io.github.dorbevio

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class KFirebaseAuthSignInWithCredentialListener(
    private val cont: CancellableContinuation<Result<KFirebaseUser?>>,
) : OnCompleteListener<AuthResult> {
    override fun onComplete(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            // The user is stored before the coroutine resumes, so code after the suspension
            // already sees it.
            KFirebaseAuth.setCurrentUser(task.result.user)
            val user = task.result?.user?.toModel()
            cont.resume(Result.success(user))
        } else {
            cont.resumeWithException(
                task.exception ?: Exception("Unknown error occurred."),
            )
        }
    }
}
