/*
 * Runs one account through sign-up, naming, e-mail verification, sign-out and a fresh sign-in. It
 * stops at the first failed Result through getOrThrow and prints the user that signs in at the
 * end.
 */
import com.google.firebase.auth.FirebaseAuth
import io.github.dorbevio.KFirebaseAuth
import io.github.dorbevio.sendEmailVerification
import io.github.dorbevio.signOut
import io.github.dorbevio.updateProfile
import kotlinx.coroutines.runBlocking

fun main() = runBlocking {
    val auth = KFirebaseAuth()
    val user = auth.createUserWithEmailAndPassword("ada@example.com", "analytical").getOrThrow()!!
    auth.updateProfile("Ada Lovelace", null).getOrThrow()
    user.sendEmailVerification().getOrThrow()
    // The stand-in keeps the code that Firebase would e-mail.
    val code = FirebaseAuth.getInstance().actionCodes.keys.single()
    // This works only while exactly one code is pending, since single() throws on none or several.
    auth.applyActionWithCode(code).getOrThrow()
    user.signOut().getOrThrow()
    println(auth.signInWithEmailAndPassword("ada@example.com", "analytical").getOrThrow())
}
