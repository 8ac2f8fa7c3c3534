// Stand-in for the dev.gitlive.firebase Firestore client: an in-memory store for this process; the
// real server can't be had here.
package dev.gitlive.firebase.firestore

import dev.gitlive.firebase.Firebase
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

private val firestoreInstance = FirebaseFirestore(DocumentStore())

/** The one in-memory store of this process. */
val Firebase.firestore: FirebaseFirestore
    get() = firestoreInstance

/** Writes every property, defaults included, so `set` replaces the whole document. */
@PublishedApi
internal val firestoreEncoder: Json = Json {
    encodeDefaults = true
    allowSpecialFloatingPointValues = true
}

@PublishedApi
internal val firestoreDecoder: Json = Json {
    ignoreUnknownKeys = true
    allowSpecialFloatingPointValues = true
}

/** This store is the server, so nothing is ever pending or from a cache. */
private val serverMetadata = SnapshotMetadata(hasPendingWrites = false, isFromCache = false)

class FirebaseFirestore internal constructor(private val store: DocumentStore) {

    fun collection(path: String): CollectionReference =
        CollectionReference(store, collectionPath(path))
}

class CollectionReference internal constructor(
    private val store: DocumentStore,
    internal val path: String,
) {

    fun document(id: String): DocumentReference =
        DocumentReference(store, documentPath("$path/$id"))

    /** The documents directly in this collection, ordered by id. */
    suspend fun get(): QuerySnapshot = query()

    /** Emits the current documents when collected, and again after each change to one of them. */
    val snapshots: Flow<QuerySnapshot>
        get() = store.listen({ it.substringBeforeLast('/') == path }) { query() }

    private fun query(): QuerySnapshot =
        QuerySnapshot(
            store.children(path).map { (docPath, fields) ->
                DocumentSnapshot(DocumentReference(store, docPath), fields)
            },
        )
}

class DocumentReference internal constructor(
    private val store: DocumentStore,
    internal val path: String,
) {

    val id: String
        get() = path.substringAfterLast('/')

    fun collection(path: String): CollectionReference =
        CollectionReference(store, collectionPath("${this.path}/$path"))

    /** Replaces the document with the fields of the @Serializable [data]. */
    suspend inline fun <reified T> set(data: T) {
        setEncoded(firestoreEncoder.encodeToJsonElement(serializer<T>(), data))
    }

    @PublishedApi
    internal fun setEncoded(element: JsonElement) {
        val fields = element as? JsonObject
            ?: throw IllegalArgumentException("set() needs a value with fields, got: $element")
        store.write(path, fields)
    }

    /**
     * Changes only the named fields of an existing document. Values are String, Number, Boolean
     * or null; null clears the field. Throws with "NOT_FOUND" if the document does not exist.
     */
    suspend fun updateFields(vararg fieldsAndValues: Pair<String, Any?>) {
        val changes = fieldsAndValues.associate { (field, value) -> field to fieldValue(field, value) }
        store.update(path, changes)
    }

    /** Deletes the document; its subcollections stay. Deleting a missing document is no error. */
    suspend fun delete() {
        store.delete(path)
    }

    suspend fun get(): DocumentSnapshot = snapshot()

    /** Emits the current document when collected, and again after each change to it. */
    val snapshots: Flow<DocumentSnapshot>
        get() = store.listen({ it == path }) { snapshot() }

    private fun snapshot(): DocumentSnapshot = DocumentSnapshot(this, store.read(path))

    private fun fieldValue(field: String, value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> throw IllegalArgumentException(
            "Unsupported value for field '$field': ${value.javaClass.name}",
        )
    }
}

class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    /** The stored fields, or null when the document does not exist. */
    private val fields: JsonObject?,
) {

    val exists: Boolean
        get() = fields != null

    val id: String
        get() = reference.id

    val metadata: SnapshotMetadata
        get() = serverMetadata

    /** Decodes the fields into [T]; a missing document decodes only into a nullable [T]. */
    @Suppress("UNUSED_PARAMETER")
    inline fun <reified T> data(
        serverTimestampBehavior: ServerTimestampBehavior = ServerTimestampBehavior.NONE,
    ): T {
        return firestoreDecoder.decodeFromJsonElement(
            serializer<T>(),
            dataElement(nullAllowed = null is T),
        )
    }

    @PublishedApi
    internal fun dataElement(nullAllowed: Boolean): JsonElement =
        fields ?: if (nullAllowed) {
            JsonNull
        } else {
            throw IllegalStateException("Document '${reference.path}' does not exist")
        }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {

    val metadata: SnapshotMetadata
        get() = serverMetadata
}

class SnapshotMetadata(val hasPendingWrites: Boolean, val isFromCache: Boolean)

enum class ServerTimestampBehavior { ESTIMATE, NONE, PREVIOUS }

/** All documents of the process, keyed by full path such as "convoys/ABC123/riders/uid1". */
internal class DocumentStore {

    private val lock = Any()
    private val documents = HashMap<String, JsonObject>()

    private class Listener(val watches: (String) -> Boolean, val onChange: () -> Unit)

    /** The open listeners; read and changed with [lock] held. */
    private val listeners = ArrayList<Listener>()

    fun read(path: String): JsonObject? = synchronized(lock) { documents[path] }

    fun write(path: String, fields: JsonObject) {
        synchronized(lock) {
            documents[path] = fields
            notifyListeners(path)
        }
    }

    fun update(path: String, changed: Map<String, JsonElement>) {
        synchronized(lock) {
            val current = documents[path]
                ?: throw IllegalStateException("NOT_FOUND: No document to update: $path")
            documents[path] = JsonObject(current + changed)
            notifyListeners(path)
        }
    }

    fun delete(path: String) {
        synchronized(lock) {
            if (documents.remove(path) != null) notifyListeners(path)
        }
    }

    /** The documents directly in [collectionPath], ordered by id. */
    fun children(collectionPath: String): List<Pair<String, JsonObject>> {
        val prefix = "$collectionPath/"
        val found = synchronized(lock) {
            documents.filter { (path, _) ->
                path.startsWith(prefix) && path.indexOf('/', prefix.length) < 0
            }.toList()
        }
        return found.sortedBy { (path, _) -> path }
    }

    /**
     * Emits [snapshot] when collected, then again after each change to a path that [watches]
     * accepts. Each snapshot is taken with [lock] held, so it holds the data as it stood at its change.
     */
    fun <T> listen(watches: (String) -> Boolean, snapshot: () -> T): Flow<T> = callbackFlow {
        val listener = Listener(watches) { trySend(snapshot()) }
        synchronized(lock) {
            trySend(snapshot())
            listeners += listener
        }
        awaitClose { synchronized(lock) { listeners -= listener } }
    }.buffer(Channel.UNLIMITED)

    /** Called with [lock] held. */
    private fun notifyListeners(path: String) {
        listeners.filter { it.watches(path) }.forEach { it.onChange() }
    }
}

private fun segments(path: String): List<String> {
    val parts = path.split('/')
    require(parts.all { it.isNotEmpty() }) { "Invalid path: '$path'" }
    return parts
}

private fun collectionPath(path: String): String {
    require(segments(path).size % 2 == 1) { "Not a collection path: '$path'" }
    return path
}

private fun documentPath(path: String): String {
    require(segments(path).size % 2 == 0) { "Not a document path: '$path'" }
    return path
}
