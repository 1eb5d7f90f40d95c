/*
 * Android side of a multiplatform Firebase authentication API, built on FirebaseAuth. Most
 * operations turn a callback-based Task into a suspending call. They hand the continuation from
 * suspendCancellableCoroutine to a completion listener and return Kotlin Result values. The
 * companion's currentUser holds a FirebaseUser that can be set by callers and otherwise falls back
 * to the SDK's signed-in user. The user extension functions act on that value, and kDelete and
 * kSignOut clear it. linkProvider instead awaits the Task directly and turns thrown exceptions
 * into failures.
 */
package io.github.dorbevio

import android.net.Uri
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await

actual class KFirebaseAuth {
    /**
     * Obtained once per KFirebaseAuth instance from getInstance(), so every instance drives the
     * same default FirebaseAuth.
     */
    val android: FirebaseAuth = FirebaseAuth.getInstance()

    /**
     * Nothing in the block resumes cont, so the call stays suspended until the listener resumes it
     * or the coroutine is cancelled.
     */
    actual suspend fun createUserWithEmailAndPassword(email: String, password: String): Result<KFirebaseUser?> =
        suspendCancellableCoroutine { cont ->
            android.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(KFirebaseAuthCreateUserWithEmailAndPasswordListener(cont))
        }

    actual suspend fun signInWithEmailAndPassword(email: String, password: String): Result<KFirebaseUser?> =
        suspendCancellableCoroutine { cont ->
            android.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(KFirebaseAuthSignInWithEmailAndPasswordListener(cont))
        }

    actual suspend fun signInAnonymously(): Result<KFirebaseUser?> =
        suspendCancellableCoroutine { cont ->
            android.signInAnonymously().addOnCompleteListener(KFirebaseAuthSignInAnonymouslyListener(cont))
        }

    actual suspend fun signInWithCredential(credential: AuthCredential): Result<KFirebaseUser?> =
        suspendCancellableCoroutine { cont ->
            android.signInWithCredential(credential.android)
                .addOnCompleteListener(KFirebaseAuthSignInWithCredentialListener(cont))
        }

    actual suspend fun addListenerAuthStateChange(): Result<KFirebaseUser?> =
        answerOnce(::KFirebaseAuthAddListenerAuthStateChangeListener)

    actual suspend fun addListenerIdTokenChanged(): Result<KFirebaseUser?> =
        answerOnce(::KFirebaseAuthAddListenerIdTokenChangedListener)

    /**
     * Registers a state listener built around the continuation, suspends until it resumes, then
     * unregisters it. Each call therefore waits for one answer rather than keeping a subscription.
     */
    private suspend fun answerOnce(
        newListener: (CancellableContinuation<Result<KFirebaseUser?>>) -> FirebaseAuth.AuthStateListener,
    ): Result<KFirebaseUser?> {
        // lateinit is needed because the listener is created inside the suspending block but
        // removed after it returns. Removal only runs once the block has assigned it.
        lateinit var listener: FirebaseAuth.AuthStateListener
        return suspendCancellableCoroutine { cont ->
            listener = newListener(cont)
            android.addAuthStateListener(listener)
        }.also { android.removeAuthStateListener(listener) }
    }

    actual suspend fun applyActionWithCode(code: String): Result<Boolean> =
        suspendCancellableCoroutine { cont ->
            android.applyActionCode(code).addOnCompleteListener(KFirebaseAuthApplyActionWithCodeListener(cont))
        }

    /**
     * The caller picks T, and the value delivered by the listener is returned as that type.
     */
    actual suspend fun <T : ActionCodeResult> checkActionWithCode(code: String): Result<T> =
        suspendCancellableCoroutine { cont ->
            android.checkActionCode(code).addOnCompleteListener(KFirebaseAuthCheckActionWithCodeListener(cont))
        }

    actual suspend fun confirmPasswordReset(code: String, newPassword: String): Result<Boolean> =
        suspendCancellableCoroutine { cont ->
            android.confirmPasswordReset(code, newPassword)
                .addOnCompleteListener(KFirebaseAuthConfirmPasswordResetListener(cont))
        }

    /**
     * Fails immediately with "No authenticated user found" when currentUser is null, without
     * calling Firebase. A null photoUrl is passed on as a null Uri instead of being parsed.
     */
    internal actual suspend fun kUpdateProfile(displayName: String?, photoUrl: String?): Result<Boolean> =
        suspendCancellableCoroutine { cont ->
            currentUser?.let {
                val request = UserProfileChangeRequest.Builder()
                    .setDisplayName(displayName)
                    .setPhotoUri(photoUrl?.let(Uri::parse))
                    .build()
                it.updateProfile(request).addOnCompleteListener(KFirebaseAuthKUpdateProfileListener(cont))
            } ?: cont.resume(Result.failure(Exception("No authenticated user found")))
        }

    companion object {
        /**
         * An explicitly stored user takes precedence. When the field is null, every read asks
         * FirebaseAuth for its current user. Setting it to null therefore hands control back to
         * the SDK's value rather than guaranteeing null.
         */
        internal var currentUser: FirebaseUser? = null
            get() = field ?: FirebaseAuth.getInstance().currentUser

        /**
         * Lets callers make later profile, email, password, verification and delete calls target
         * this user instead of the SDK's signed-in one.
         */
        fun setCurrentUser(user: FirebaseUser?) {
            currentUser = user
        }
    }
}

actual class AuthCredential(val android: com.google.firebase.auth.AuthCredential)

actual class MultiFactorInfo(val android: com.google.firebase.auth.MultiFactorInfo)

/**
 * Copies the Firebase user into the shared model, converting the photo Uri to its string form or
 * null.
 */
internal fun FirebaseUser.toModel(): KFirebaseUser =
    KFirebaseUser(
        uid = uid,
        email = email,
        displayName = displayName,
        photoUrl = photoUrl?.toString(),
        isAnonymous = isAnonymous,
        isEmailVerified = isEmailVerified,
    )

/**
 * Acts on KFirebaseAuth.currentUser, not on fields of the receiver. The same shape is repeated by
 * the next three functions.
 */
internal actual suspend fun KFirebaseUser.kUpdateEmail(email: String): Result<Boolean> =
    suspendCancellableCoroutine { cont ->
        KFirebaseAuth.currentUser?.let {
            it.updateEmail(email).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    cont.resume(Result.success(true))
                } else {
                    // Firebase can report failure with a null exception, so a generic one keeps
                    // Result.failure non-null.
                    val error = task.exception ?: Exception("Unknown error occurred.")
                    cont.resume(Result.failure(error))
                }
            }
        } ?: cont.resume(Result.failure(Exception("No authenticated user found")))
    }

internal actual suspend fun KFirebaseUser.kSendEmailVerification(): Result<Boolean> =
    suspendCancellableCoroutine { cont ->
        KFirebaseAuth.currentUser?.let {
            it.sendEmailVerification().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    cont.resume(Result.success(true))
                } else {
                    val error = task.exception ?: Exception("Unknown error occurred.")
                    cont.resume(Result.failure(error))
                }
            }
        } ?: cont.resume(Result.failure(Exception("No authenticated user found")))
    }

internal actual suspend fun KFirebaseUser.kResetPassword(password: String): Result<Boolean> =
    suspendCancellableCoroutine { cont ->
        KFirebaseAuth.currentUser?.let {
            it.updatePassword(password).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    cont.resume(Result.success(true))
                } else {
                    val error = task.exception ?: Exception("Unknown error occurred.")
                    cont.resume(Result.failure(error))
                }
            }
        } ?: cont.resume(Result.failure(Exception("No authenticated user found")))
    }

internal actual suspend fun KFirebaseUser.kDelete(): Result<Boolean> =
    suspendCancellableCoroutine { cont ->
        KFirebaseAuth.currentUser?.let {
            it.delete().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Clears only the stored override. Later reads fall back to whatever
                    // FirebaseAuth reports.
                    KFirebaseAuth.currentUser = null
                    cont.resume(Result.success(true))
                } else {
                    val error = task.exception ?: Exception("Unknown error occurred.")
                    cont.resume(Result.failure(error))
                }
            }
        } ?: cont.resume(Result.failure(Exception("No authenticated user found")))
    }

internal actual suspend fun KFirebaseUser.kSignOut(): Result<Boolean> =
    suspendCancellableCoroutine { cont ->
        KFirebaseAuth().android.signOut()
        KFirebaseAuth.currentUser = null
        cont.resume(Result.success(true))
    }

actual suspend fun KFirebaseUser.linkProvider(credential: AuthCredential): Result<KFirebaseUser?> {
    return try {
        // Reads the SDK's user directly, so a user stored through setCurrentUser is not used here.
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        if (firebaseUser != null) {
            // await suspends until the Task completes and throws on failure. The catch below
            // converts that into Result.failure.
            val authResult = firebaseUser.linkWithCredential(credential.android).await()
            // Succeeds with null when the link result carries no user.
            Result.success(authResult.user?.toModel())
        } else {
            Result.failure(Exception("No authenticated user found"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
