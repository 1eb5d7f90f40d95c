/*
 * Bridges a FirebaseAuth state callback into a suspended coroutine, resuming it with the current
 * user mapped to the library model, or null when nobody is signed in.
 */
package io.github.dorbevio

import com.google.firebase.auth.FirebaseAuth
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class KFirebaseAuthAddListenerAuthStateChangeListener(
    private val cont: CancellableContinuation<Result<KFirebaseUser?>>,
) : FirebaseAuth.AuthStateListener {
    override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
        val user = firebaseAuth.currentUser?.toModel()
        cont.resume(Result.success(user))
    }
}
