// Stand-in for Firebase Auth: accounts, the current user, its listeners and the action codes that
// Firebase would e-mail, all kept in memory. Each call returns a task that is already complete.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import java.util.UUID

/**
 * Runs the block at once and wraps its value or exception in an already-finished Task, so every
 * call here completes before it returns, whereas Firebase completes its tasks asynchronously.
 */
private fun <T> task(block: () -> T?): Task<T> =
    try {
        Task(block())
    } catch (e: Exception) {
        Task(null, e)
    }

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(firebaseAuth: FirebaseAuth)
    }

    internal val accounts = mutableMapOf<String, FirebaseUser>()
    private val listeners = mutableListOf<AuthStateListener>()

    /** The codes Firebase would e-mail: read one, or add one as its e-mail would bring it. */
    val actionCodes = mutableMapOf<String, ActionCodeResult>()

    var currentUser: FirebaseUser? = null
        internal set(value) {
            field = value
            listeners.toList().forEach { it.onAuthStateChanged(this) }
        }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        task { signIn(FirebaseUser(this).apply { setAccount(email, password) }) }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        task {
            val user = accounts[email]
            require(user != null && user.password == password) { "Wrong e-mail or password" }
            signIn(user)
        }

    fun signInAnonymously(): Task<AuthResult> = task { signIn(FirebaseUser(this)) }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        signInWithEmailAndPassword(credential.email, credential.password)

    fun signOut() {
        currentUser = null
    }

    fun applyActionCode(code: String): Task<Void> =
        task {
            // Only e-mail verification codes are applied here, and any other operation fails as
            // invalid; Firebase's applyActionCode also applies other kinds, such as e-mail
            // recovery.
            accounts[useCode(code, ActionCodeResult.VERIFY_EMAIL)]?.isEmailVerified = true
            null
        }

    fun checkActionCode(code: String): Task<ActionCodeResult> =
        task { requireNotNull(actionCodes[code]) { "Invalid action code" } }

    fun confirmPasswordReset(code: String, newPassword: String): Task<Void> =
        task {
            accounts.getValue(useCode(code, ActionCodeResult.PASSWORD_RESET)).password = newPassword
            null
        }

    private fun signIn(user: FirebaseUser): AuthResult {
        currentUser = user
        return AuthResult(user)
    }

    private fun useCode(code: String, operation: Int): String {
        val result = actionCodes[code]
        require(result?.operation == operation) { "Invalid action code" }
        actionCodes -= code
        return result!!.info!!.email
    }

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth) {
    val uid = UUID.randomUUID().toString()
    var email: String? = null
        private set
    internal var password: String? = null
    var displayName: String? = null
        private set
    var photoUrl: Uri? = null
        private set
    var isEmailVerified = false
        internal set
    val isAnonymous get() = email == null

    internal fun setAccount(email: String, password: String) {
        // Only empty values are refused here; Firebase also rejects a malformed e-mail address and
        // a password shorter than six characters.
        require(email.isNotEmpty() && password.isNotEmpty()) { "E-mail and password must not be empty" }
        require(auth.accounts[email].let { it == null || it === this }) { "The e-mail address is already in use" }
        this.email?.let { auth.accounts -= it }
        auth.accounts[email] = this
        this.email = email
        this.password = password
    }

    fun updateEmail(email: String): Task<Void> =
        task {
            setAccount(email, password.orEmpty())
            isEmailVerified = false
            null
        }

    fun updatePassword(password: String): Task<Void> =
        task {
            setAccount(email.orEmpty(), password)
            null
        }

    fun sendEmailVerification(): Task<Void> =
        task {
            val info = ActionCodeInfo(requireNotNull(email) { "The user has no e-mail address" })
            auth.actionCodes[UUID.randomUUID().toString()] = ActionCodeResult(ActionCodeResult.VERIFY_EMAIL, info)
            null
        }

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> =
        task {
            require(isAnonymous) { "The user already has an e-mail account" }
            setAccount(credential.email, credential.password)
            AuthResult(this)
        }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> =
        task {
            // Both fields are overwritten, so one left unset on the builder is cleared, whereas
            // Firebase keeps a field the request does not set.
            displayName = request.displayName
            photoUrl = request.photoUri
            null
        }

    fun delete(): Task<Void> =
        task {
            email?.let { auth.accounts -= it }
            if (auth.currentUser === this) auth.signOut()
            null
        }
}

class AuthResult(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val email: String, internal val password: String)

object EmailAuthProvider {
    fun getCredential(email: String, password: String) = AuthCredential(email, password)
}

class UserProfileChangeRequest private constructor(val displayName: String?, val photoUri: Uri?) {
    class Builder {
        private var displayName: String? = null
        private var photoUri: Uri? = null

        fun setDisplayName(displayName: String?) = apply { this.displayName = displayName }

        fun setPhotoUri(photoUri: Uri?) = apply { this.photoUri = photoUri }

        fun build() = UserProfileChangeRequest(displayName, photoUri)
    }
}

class ActionCodeResult(val operation: Int, val info: ActionCodeInfo?) {
    companion object {
        const val PASSWORD_RESET = 0
        const val VERIFY_EMAIL = 1
        const val RECOVER_EMAIL = 2
        const val SIGN_IN_WITH_EMAIL_LINK = 4
        const val VERIFY_BEFORE_CHANGE_EMAIL = 5
        const val REVERT_SECOND_FACTOR_ADDITION = 6
    }
}

open class ActionCodeInfo(val email: String)

class ActionCodeEmailInfo(email: String, val previousEmail: String) : ActionCodeInfo(email)

class ActionCodeMultiFactorInfo(email: String, val multiFactorInfo: MultiFactorInfo) : ActionCodeInfo(email)

class MultiFactorInfo
