/*
 * Declares the shared authentication API that each platform fills in through expect and actual.
 * Account-wide calls live on KFirebaseAuth. Per-user jobs are public extensions on the read-only
 * KFirebaseUser snapshot, and they forward to internal k-prefixed expect functions. Every call
 * answers with a Result.
 */
package io.github.dorbevio

expect class KFirebaseAuth() {
    suspend fun createUserWithEmailAndPassword(email: String, password: String): Result<KFirebaseUser?>
    suspend fun signInWithEmailAndPassword(email: String, password: String): Result<KFirebaseUser?>
    suspend fun signInAnonymously(): Result<KFirebaseUser?>
    suspend fun signInWithCredential(credential: AuthCredential): Result<KFirebaseUser?>
    /**
     * Answers once with the current user, or null when none is signed in, as the tests read it.
     */
    suspend fun addListenerAuthStateChange(): Result<KFirebaseUser?>
    suspend fun addListenerIdTokenChanged(): Result<KFirebaseUser?>
    suspend fun applyActionWithCode(code: String): Result<Boolean>
    /**
     * The caller picks T; the tests ask for the sealed base and then cast to the case they expect.
     */
    suspend fun <T : ActionCodeResult> checkActionWithCode(code: String): Result<T>
    suspend fun confirmPasswordReset(code: String, newPassword: String): Result<Boolean>
    internal suspend fun kUpdateProfile(displayName: String?, photoUrl: String?): Result<Boolean>
}

/**
 * Compared by value and never updated in place, so after a change callers must read a fresh
 * snapshot to see it.
 */
data class KFirebaseUser(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val photoUrl: String?,
    val isAnonymous: Boolean,
    val isEmailVerified: Boolean,
)

sealed class ActionCodeResult {
    data class PasswordReset(val email: String) : ActionCodeResult()
    data class VerifyEmail(val email: String) : ActionCodeResult()
    data class RecoverEmail(val email: String, val previousEmail: String) : ActionCodeResult()
    data class RevertSecondFactorAddition(val email: String, val multiFactorInfo: MultiFactorInfo) : ActionCodeResult()
    data object SignInWithEmailLink : ActionCodeResult()
    data class VerifyBeforeChangeEmail(val email: String, val previousEmail: String) : ActionCodeResult()
}

expect class AuthCredential

expect class MultiFactorInfo

/**
 * Kept internal so that only the public wrappers below are visible outside the module.
 */
internal expect suspend fun KFirebaseUser.kUpdateEmail(email: String): Result<Boolean>

internal expect suspend fun KFirebaseUser.kSendEmailVerification(): Result<Boolean>

internal expect suspend fun KFirebaseUser.kResetPassword(password: String): Result<Boolean>

internal expect suspend fun KFirebaseUser.kDelete(): Result<Boolean>

internal expect suspend fun KFirebaseUser.kSignOut(): Result<Boolean>

expect suspend fun KFirebaseUser.linkProvider(credential: AuthCredential): Result<KFirebaseUser?>

suspend fun KFirebaseUser.updateEmail(email: String): Result<Boolean> = kUpdateEmail(email)

suspend fun KFirebaseUser.sendEmailVerification(): Result<Boolean> = kSendEmailVerification()

suspend fun KFirebaseUser.resetPassword(password: String): Result<Boolean> = kResetPassword(password)

suspend fun KFirebaseUser.delete(): Result<Boolean> = kDelete()

suspend fun KFirebaseUser.signOut(): Result<Boolean> = kSignOut()

/**
 * Same forwarding as the user wrappers, for the one profile call that lives on KFirebaseAuth.
 */
suspend fun KFirebaseAuth.updateProfile(displayName: String?, photoUrl: String?): Result<Boolean> =
    kUpdateProfile(displayName, photoUrl)
