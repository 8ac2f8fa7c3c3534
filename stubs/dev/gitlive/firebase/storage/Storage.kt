// Stand-in for the dev.gitlive.firebase Storage client: objects are files under a local temp
// folder of this device; the real server can't be had here.
package dev.gitlive.firebase.storage

import dev.gitlive.firebase.Firebase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URI

private val storageInstance =
    FirebaseStorage(File(System.getProperty("java.io.tmpdir"), "wellanix-storage"))

/** The one storage instance of this process. */
val Firebase.storage: FirebaseStorage
    get() = storageInstance

class FirebaseStorage internal constructor(internal val root: File) {

    /** The root of the bucket. */
    val reference: StorageReference
        get() = StorageReference(this, "")

    /**
     * Maps a URL returned by [StorageReference.getDownloadUrl] back to its reference.
     * Throws [IllegalArgumentException] for any URL that is not a file inside the storage folder.
     */
    fun getReferenceFromUrl(url: String): StorageReference {
        val file = try {
            File(URI(url))
        } catch (e: Exception) {
            throw IllegalArgumentException("Not a storage URL: $url", e)
        }
        val base = root.absoluteFile.normalize()
        val target = file.absoluteFile.normalize()
        require(target.startsWith(base)) { "Not a storage URL: $url" }
        return reference.child(target.relativeTo(base).invariantSeparatorsPath)
    }
}

class StorageReference internal constructor(
    private val storage: FirebaseStorage,
    /** Slash-separated path from the root, empty for the root itself. */
    internal val path: String,
) {

    private val file: File
        get() = File(storage.root, path)

    fun child(path: String): StorageReference {
        val segments = (this.path.split('/') + path.split('/')).filter { it.isNotEmpty() }
        require(segments.none { it == "." || it == ".." }) { "Invalid storage path: '$path'" }
        return StorageReference(storage, segments.joinToString("/"))
    }

    /** Writes [data] as this object, replacing any earlier content. */
    suspend fun putData(data: Data) {
        check(path.isNotEmpty()) { "Cannot upload to the root reference" }
        val target = file
        withContext(Dispatchers.IO) {
            target.parentFile?.mkdirs()
            target.writeBytes(data.data)
        }
    }

    /** A `file:` URL of this object; throws if the object does not exist. */
    suspend fun getDownloadUrl(): String {
        val target = file
        val exists = withContext(Dispatchers.IO) { target.isFile }
        if (!exists) throw IllegalStateException("Object does not exist at location: $path")
        return target.toURI().toString()
    }

    /** Deletes this object; throws if it does not exist, like the server's object-not-found. */
    suspend fun delete() {
        val target = file
        val deleted = withContext(Dispatchers.IO) { target.isFile && target.delete() }
        if (!deleted) throw IllegalStateException("Object does not exist at location: $path")
    }
}

class Data(val data: ByteArray)
