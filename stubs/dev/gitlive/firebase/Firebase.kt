// Stand-in for the dev.gitlive.firebase entry point: the Firebase object the auth, firestore and
// storage stand-ins hang their extension properties on; the real SDK can't be had here.
package dev.gitlive.firebase

/** Receiver for `Firebase.auth`, `Firebase.firestore` and `Firebase.storage`. */
object Firebase
