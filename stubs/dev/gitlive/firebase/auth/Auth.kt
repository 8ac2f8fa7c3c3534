// Stand-in for the dev.gitlive.firebase Auth client: anonymous sign-in that lives only in this
// process; the real server can't be had here.
package dev.gitlive.firebase.auth

import dev.gitlive.firebase.Firebase
import java.util.UUID

private val authInstance = FirebaseAuth()

/** The one auth instance of this process. */
val Firebase.auth: FirebaseAuth
    get() = authInstance

class FirebaseAuth internal constructor() {

    @Volatile
    private var signedInUser: FirebaseUser? = null

    /** The signed-in user, or null before the first sign-in. */
    val currentUser: FirebaseUser?
        get() = signedInUser

    /**
     * Signs in with a new random uid, which then stays signed in for the rest of the process.
     * If a user is already signed in, that user is returned again.
     */
    suspend fun signInAnonymously(): AuthResult {
        val user = synchronized(this) {
            signedInUser ?: FirebaseUser(UUID.randomUUID().toString().replace("-", ""))
                .also { signedInUser = it }
        }
        return AuthResult(user)
    }
}

class AuthResult(val user: FirebaseUser?)

class FirebaseUser(val uid: String)
