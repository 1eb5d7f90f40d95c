/*
 * Tests the wrapper end to end against the in-memory FirebaseAuth, one behaviour per test:
 * creation, sign-in, linking, listeners, action codes, profile and credential changes, deletion
 * and sign-out. All tests share the FirebaseAuth singleton with its accounts and pending codes, so
 * each test uses its own random e-mail and finds or plants codes by it.
 */
package io.github.dorbevio

import com.google.firebase.auth.ActionCodeEmailInfo
import com.google.firebase.auth.ActionCodeInfo
import com.google.firebase.auth.ActionCodeMultiFactorInfo
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import com.google.firebase.auth.ActionCodeResult as Firebase

class KFirebaseAuthTest {
    private val auth = KFirebaseAuth()
    /**
     * A new instance is built for each test, so every test gets its own address and never trips
     * the shared singleton's check for an address already in use.
     */
    private val email = "${UUID.randomUUID()}@example.com"
    private val credential = AuthCredential(EmailAuthProvider.getCredential(email, "secret"))

    /**
     * Creating the account also signs it in, so tests that start here have a current user.
     */
    private suspend fun createUser() = auth.createUserWithEmailAndPassword(email, "secret").getOrThrow()!!

    /**
     * Files a code under a random key in the shared map as if its e-mail had arrived, and returns
     * the key for the call under test.
     */
    private fun mail(operation: Int, info: ActionCodeInfo?) =
        UUID.randomUUID().toString().also { FirebaseAuth.getInstance().actionCodes[it] = Firebase(operation, info) }

    @Test
    fun createsAnAccountOnlyForANewEmailAndPassword(): Unit = runBlocking {
        assertEquals(email to false, createUser().let { it.email to it.isAnonymous })
        assertFailsWith<Exception> { auth.createUserWithEmailAndPassword(email, "other") }
        assertFailsWith<Exception> { auth.createUserWithEmailAndPassword("", "secret") }
    }

    @Test
    fun signsInWithTheRightPasswordOrCredentialOnly(): Unit = runBlocking {
        val uid = createUser().uid
        assertEquals(uid, auth.signInWithEmailAndPassword(email, "secret").getOrThrow()?.uid)
        assertEquals(uid, auth.signInWithCredential(credential).getOrThrow()?.uid)
        assertFailsWith<Exception> { auth.signInWithEmailAndPassword(email, "wrong") }
    }

    @Test
    fun signsInAnonymouslyAndLinksAnEmailCredential(): Unit = runBlocking {
        val user = auth.signInAnonymously().getOrThrow()!!
        assertTrue(user.isAnonymous)
        val linked = user.linkProvider(credential).getOrThrow()!!
        assertEquals(Triple(user.uid, email, false), Triple(linked.uid, linked.email, linked.isAnonymous))
    }

    @Test
    fun listenersAnswerTheCurrentUserOnceAndLeaveLaterSignInsAlone(): Unit = runBlocking {
        val user = createUser()
        // KFirebaseUser is a data class, so equality here compares every field rather than
        // identity.
        assertEquals(user, auth.addListenerAuthStateChange().getOrThrow())
        assertEquals(user, auth.addListenerIdTokenChanged().getOrThrow())
        assertTrue(auth.signInAnonymously().getOrThrow()!!.isAnonymous)
    }

    @Test
    fun verifiesTheEmailWithTheCodeItSends(): Unit = runBlocking {
        val user = createUser()
        assertTrue(user.sendEmailVerification().getOrThrow())
        // Filtering by this test's address picks its own code out of the shared map, which can
        // still hold codes from other tests.
        val code = FirebaseAuth.getInstance().actionCodes.filterValues { it.info?.email == email }.keys.single()
        assertTrue(auth.applyActionWithCode(code).getOrThrow())
        assertTrue(auth.addListenerAuthStateChange().getOrThrow()!!.isEmailVerified)
        // A code is spent once applied, so the second use must fail.
        assertFailsWith<Exception> { auth.applyActionWithCode(code) }
    }

    @Test
    fun mapsEveryActionCodeOperation(): Unit = runBlocking {
        suspend fun check(operation: Int, info: ActionCodeInfo?) =
            auth.checkActionWithCode<ActionCodeResult>(mail(operation, info)).getOrThrow()
        // One info with a previous address serves every e-mail operation; PasswordReset and
        // VerifyEmail simply ignore the previous address.
        val changed = ActionCodeEmailInfo(email, "old@example.com")
        val factor = com.google.firebase.auth.MultiFactorInfo()
        assertEquals(ActionCodeResult.PasswordReset(email), check(Firebase.PASSWORD_RESET, changed))
        assertEquals(ActionCodeResult.VerifyEmail(email), check(Firebase.VERIFY_EMAIL, changed))
        assertEquals(ActionCodeResult.RecoverEmail(email, "old@example.com"), check(Firebase.RECOVER_EMAIL, changed))
        assertEquals(
            ActionCodeResult.VerifyBeforeChangeEmail(email, "old@example.com"),
            check(Firebase.VERIFY_BEFORE_CHANGE_EMAIL, changed),
        )
        val reverted = check(Firebase.REVERT_SECOND_FACTOR_ADDITION, ActionCodeMultiFactorInfo(email, factor))
        // The Firebase MultiFactorInfo here has no equals, so this checks that the very same
        // object is wrapped.
        assertEquals(factor, (reverted as ActionCodeResult.RevertSecondFactorAddition).multiFactorInfo.android)
        assertEquals(ActionCodeResult.SignInWithEmailLink, check(Firebase.SIGN_IN_WITH_EMAIL_LINK, null))
        // An operation value with no mapping must raise this exception rather than fall through.
        assertFailsWith<UnsupportedOperationException> { check(3, null) }
        assertFailsWith<Exception> { auth.checkActionWithCode<ActionCodeResult>("unknown") }
    }

    @Test
    fun confirmsAPasswordResetWithItsCode(): Unit = runBlocking {
        createUser()
        assertTrue(auth.confirmPasswordReset(mail(Firebase.PASSWORD_RESET, ActionCodeInfo(email)), "new").getOrThrow())
        assertEquals(email, auth.signInWithEmailAndPassword(email, "new").getOrThrow()?.email)
    }

    @Test
    fun changesTheSignedInUsersProfileEmailAndPassword(): Unit = runBlocking {
        val user = createUser()
        KFirebaseAuth.setCurrentUser(null) // an app restart: Firebase keeps the session, the cache is empty
        assertTrue(auth.updateProfile("Ada", "https://example.com/ada.png").getOrThrow())
        // The user read at creation is a stale snapshot, so the profile is reread through the
        // listener.
        val updated = auth.addListenerAuthStateChange().getOrThrow()!!
        assertEquals("Ada" to "https://example.com/ada.png", updated.displayName to updated.photoUrl)
        assertTrue(user.updateEmail("new.$email").getOrThrow())
        assertTrue(user.resetPassword("changed").getOrThrow())
        // Signing in with both new values shows the password change landed on the account under
        // its new address.
        assertEquals(user.uid, auth.signInWithEmailAndPassword("new.$email", "changed").getOrThrow()?.uid)
    }

    @Test
    fun deletesTheAccount(): Unit = runBlocking {
        assertTrue(createUser().delete().getOrThrow())
        // Deleting the signed-in account also signs it out, so the listener finds no user.
        assertNull(auth.addListenerAuthStateChange().getOrThrow())
        assertFailsWith<Exception> { auth.signInWithEmailAndPassword(email, "secret") }
    }

    @Test
    fun afterSignOutEveryUserJobFindsNoUser(): Unit = runBlocking {
        val user = createUser()
        assertTrue(user.signOut().getOrThrow())
        assertNull(auth.addListenerIdTokenChanged().getOrThrow())
        // Each job is called in turn and must come back as a failed Result carrying this message,
        // not as a thrown exception.
        listOf(
            user.updateEmail(email),
            user.sendEmailVerification(),
            user.resetPassword("secret"),
            user.delete(),
            user.linkProvider(credential),
            auth.updateProfile("Ada", null),
        ).forEach { assertEquals("No authenticated user found", it.exceptionOrNull()?.message) }
    }
}
