/*
 * Converts the outcome of checking an email action code into the library's own ActionCodeResult
 * hierarchy and passes it to a waiting coroutine. The Firebase result's operation constant selects
 * a subtype. For some operations the attached info object is cast to the email or multi-factor
 * variant that holds the extra fields. A task error resumes the coroutine with an exception that
 * wraps it.
 */
package io.github.dorbevio

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.ActionCodeEmailInfo
import com.google.firebase.auth.ActionCodeMultiFactorInfo
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class KFirebaseAuthCheckActionWithCodeListener<T : ActionCodeResult>(
    private val cont: CancellableContinuation<Result<T>>,
) : OnCompleteListener<com.google.firebase.auth.ActionCodeResult> {
    @Suppress("UNCHECKED_CAST")
    override fun onComplete(task: Task<com.google.firebase.auth.ActionCodeResult>) {
        // The task error becomes the cause of a new Exception, so callers see a plain Exception
        // rather than the original type.
        if (task.exception != null) {
            cont.resumeWithException(Exception(task.exception))
        } else {
            val actionResult = task.result
            // The operation is an integer constant from Firebase, and each supported value maps to
            // exactly one subtype.
            val resOperation: ActionCodeResult = when (task.result.operation) {
                com.google.firebase.auth.ActionCodeResult.PASSWORD_RESET -> {
                    ActionCodeResult.PasswordReset(
                        email = actionResult.info!!.email,
                    )
                }
                com.google.firebase.auth.ActionCodeResult.VERIFY_EMAIL -> {
                    ActionCodeResult.VerifyEmail(
                        email = actionResult.info!!.email,
                    )
                }
                com.google.firebase.auth.ActionCodeResult.RECOVER_EMAIL -> {
                    // Recover-email and verify-before-change operations cast info to
                    // ActionCodeEmailInfo to reach previousEmail; a wrong type throws
                    // ClassCastException inside the callback.
                    val actionInfoEMail = actionResult.info as ActionCodeEmailInfo
                    ActionCodeResult.RecoverEmail(
                        email = actionInfoEMail.email,
                        previousEmail = actionInfoEMail.previousEmail,
                    )
                }
                com.google.firebase.auth.ActionCodeResult.REVERT_SECOND_FACTOR_ADDITION -> {
                    // The Firebase multi-factor entry is wrapped in the library's MultiFactorInfo.
                    val multiFactorInfoSource = actionResult.info as ActionCodeMultiFactorInfo
                    ActionCodeResult.RevertSecondFactorAddition(
                        email = multiFactorInfoSource.email,
                        multiFactorInfo =
                        MultiFactorInfo(
                            multiFactorInfoSource.multiFactorInfo,
                        ),
                    )
                }
                // Email-link sign-in reads no info, so a singleton subtype is returned.
                com.google.firebase.auth.ActionCodeResult.SIGN_IN_WITH_EMAIL_LINK -> ActionCodeResult.SignInWithEmailLink
                com.google.firebase.auth.ActionCodeResult.VERIFY_BEFORE_CHANGE_EMAIL -> {
                    val actionInfoEMail = actionResult.info as ActionCodeEmailInfo
                    ActionCodeResult.VerifyBeforeChangeEmail(
                        email = actionInfoEMail.email,
                        previousEmail = actionInfoEMail.previousEmail,
                    )
                }
                else -> {
                    // An unrecognised operation throws with its numeric code as the message, and
                    // this path never resumes cont.
                    throw UnsupportedOperationException(actionResult.operation.toString())
                }
            }
            // The cast to T is unchecked because of erasure, so a mismatched subtype only fails
            // where the caller uses the value as T.
            cont.resume(Result.success(resOperation as T))
        }
    }
}
