package io.github.dorbevio

import com.google.firebase.auth.FirebaseAuth
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await

internal actual suspend fun KFirebaseUser.kUpdateEmail(email: String): Result<Boolean> =
    suspendCancellableCoroutine { cont ->
        KFirebaseAuth.currentUser?.let {
            it.updateEmail(email).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    cont.resume(Result.success(true))
                } else {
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
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        if (firebaseUser != null) {
            val authResult = firebaseUser.linkWithCredential(credential.android).await()
            Result.success(authResult.user?.toModel())
        } else {
            Result.failure(Exception("No authenticated user found"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
