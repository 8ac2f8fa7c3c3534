package com.wellanix.app.data

import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.FirebaseAuth
import dev.gitlive.firebase.auth.auth
import dev.gitlive.firebase.firestore.FirebaseFirestore
import dev.gitlive.firebase.firestore.ServerTimestampBehavior
import dev.gitlive.firebase.firestore.firestore
import dev.gitlive.firebase.storage.Data
import dev.gitlive.firebase.storage.FirebaseStorage
import dev.gitlive.firebase.storage.storage
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

private const val CREATE_ROOM_MAX_ATTEMPTS = 5

private const val ROOM_CODE_LENGTH = 6

/** Room-code characters without look-alikes (no 0/O, 1/I/L). */
private const val ROOM_CODE_ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"

private fun randomRoomCode(): String = buildString(ROOM_CODE_LENGTH) {
    repeat(ROOM_CODE_LENGTH) { append(ROOM_CODE_ALPHABET[Random.nextInt(ROOM_CODE_ALPHABET.length)]) }
}

private fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()

private fun friendlyFirestoreError(e: Throwable): String {
    val m = e.message.orEmpty()
    return when {
        m.contains("não existe") || m.contains("não encontrado") -> "Código de comboio não encontrado"
        m.contains("único") -> "Não foi possível gerar um código, tente de novo"
        m.contains("PERMISSION_DENIED", ignoreCase = true) -> "Sem permissão para acessar o comboio, tente novamente"
        m.contains("UNAVAILABLE", ignoreCase = true) || m.contains("network", ignoreCase = true) ->
            "Sem conexão com a internet, verifique os dados móveis"
        else -> "Não foi possível conectar ao comboio, tente novamente"
    }
}

/**
 * Sincroniza a sala de comboio via Firestore e expõe StateFlows com o
 * estado observável da sala.
 *
 * Schema:
 * ```
 * /convoys/{roomCode}
 *   - createdAt: Long
 *   - name: String                       // nome amigável da sala
 *   - leaderUid: String                  // UID do Firebase Auth do líder
 *   - pendingLeaderOfferTo: String?      // UID do sugerido a assumir liderança
 *   - destinationLat: Double?            // destino compartilhado
 *   - destinationLng: Double?
 *   - destinationLabel: String?
 *   /riders/{uid}                        // uid = Firebase Auth UID
 *     - callsign, latitude, longitude, speedKmh, bearing, isSos,
 *       sosReason, sosTimestamp, chatMessage, chatMessageTimestamp,
 *       voiceMessageUrl, voiceMessageTimestamp, batteryPct, updatedAt
 * ```
 */
class FirestoreConvoySync(
    /** Escopo onde rodam os listeners de snapshot e o push inicial de telemetria. */
    private val scope: CoroutineScope,
) {

    /**
     * Firebase instances are looked up on first use, not when the class is created.
     */
    private val firestore: FirebaseFirestore by lazy { Firebase.firestore }
    private val auth: FirebaseAuth by lazy { Firebase.auth }
    private val storage: FirebaseStorage by lazy { Firebase.storage }

    private val _joinState = MutableStateFlow<RoomJoinState>(RoomJoinState.NotJoined)
    val joinState: StateFlow<RoomJoinState> = _joinState.asStateFlow()

    /** Detalhes do cabeçalho da sala (nome, líder, oferta pendente, destino).
     *  Atualizados em tempo-real pelo listener do doc da sala. */
    private val _roomInfo = MutableStateFlow<RoomInfo?>(null)
    val roomInfo: StateFlow<RoomInfo?> = _roomInfo.asStateFlow()

    /** Riders vistos via Firestore, indexados pelo UID. */
    private val _remoteRiders = MutableStateFlow<Map<String, ConvoyRider>>(emptyMap())
    val remoteRiders: StateFlow<Map<String, ConvoyRider>> = _remoteRiders.asStateFlow()

    /**
     * Indica que o snapshot atual de [_remoteRiders] chegou antes do (ou junto
     * com o) primeiro snapshot vindo do servidor. A UI pode usar como sinal de
     * "carregando"; depois disso vale o estado real.
     */
    private val _isFirstRidersDelivery = MutableStateFlow(false)
    val isFirstRidersDelivery: StateFlow<Boolean> = _isFirstRidersDelivery.asStateFlow()

    /** Riders of the seeding deliveries; a message they already carried is not new. */
    private val _seedRiders = MutableStateFlow<Map<String, ConvoyRider>>(emptyMap())
    internal val seedRiders: StateFlow<Map<String, ConvoyRider>> = _seedRiders.asStateFlow()

    private var ridersListenerJob: Job? = null
    private var roomListenerJob: Job? = null

    /** Garante que existe sessão Firebase Auth: reusa o UID da sessão existente
     * ou faz login anônimo. */
    suspend fun currentOrNewUid(): String {
        // Reusing the current session keeps the UID, and so the rider doc id, the same across
        // rooms.
        val existing = auth.currentUser?.uid
        if (existing != null) return existing
        val result = auth.signInAnonymously()
        return checkNotNull(result.user?.uid) { "Falha ao autenticar anonimamente no Firebase" }
    }

    /**
     * Cria uma sala com `roomCode` aleatório e o usuário como líder.
     * Retorna o código pra ele compartilhar com a equipe.
     */
    suspend fun createRoom(callsign: String, roomName: String?): Result<String> = runCatching {
        val uid = currentOrNewUid()
        // Gera código e confere se já existe; em caso de colisão tenta outro,
        // até 5 tentativas.
        var roomCode: String
        // attempt counts collisions. Codes 1–4 that already exist are retried; a 5th existing code
        // makes check throw, which ends as JoinFailed.
        var attempt = 0
        while (true) {
            roomCode = randomRoomCode()
            val roomRef = firestore.collection("convoys").document(roomCode)
            val existing = roomRef.get()
            if (!existing.exists) break
            attempt++
            check(attempt < CREATE_ROOM_MAX_ATTEMPTS) { "Não foi possível gerar um código de sala único, tente novamente" }
        }
        val roomRef = firestore.collection("convoys").document(roomCode)
        roomRef.set(
            ConvoyRoomDoc(
                uid,
                createdAt = nowMillis(),
                name = roomName,
                leaderUid = uid,
            ),
        )
        attachRoom(roomCode, callsign, uid, roomName)
        roomCode
    }.onFailure {
        // Reflete o erro no joinState.
        _joinState.value = RoomJoinState.JoinFailed(friendlyFirestoreError(it))
    }

    /**
     * Entra numa sala existente. Cria o doc do rider e começa a escutar.
     */
    suspend fun joinRoom(roomCode: String, callsign: String): Result<Unit> = runCatching {
        val uid = currentOrNewUid()
        val roomRef = firestore.collection("convoys").document(roomCode)
        val snap = roomRef.get()
        // A missing room throws here, and onFailure turns that into JoinFailed without attaching
        // any listener.
        check(snap.exists) { "Sala '$roomCode' não existe" }
        attachRoom(roomCode, callsign, uid, snap.data<ConvoyRoomDoc>(ServerTimestampBehavior.NONE).name)
    }.onFailure {
        _joinState.value = RoomJoinState.JoinFailed(friendlyFirestoreError(it))
    }

    private fun attachRoom(roomCode: String, callsign: String, uid: String, roomName: String?) {
        _joinState.value = RoomJoinState.Joining

        // Listener do doc da sala: mantém o roomInfo atualizado e detecta
        // quando a sala foi apagada.
        roomListenerJob?.cancel()
        // Cancels any earlier room listener first, so attaching to a new room never leaves two
        // listeners writing roomInfo.
        roomListenerJob = firestore.collection("convoys").document(roomCode).snapshots
            .onEach { docSnap ->
                // Documento inexistente confirmado pelo servidor → a sala foi
                // finalizada. Vindo do cache ou com escrita pendente, ainda
                // não dá pra concluir nada.
                if (!docSnap.exists) {
                    // A missing doc counts as deleted only when the server confirms it. A cache
                    // miss or a local pending write can also show no doc, and acting on that would
                    // end the room by mistake.
                    val isRealDoc = !docSnap.metadata.isFromCache && !docSnap.metadata.hasPendingWrites
                    if (isRealDoc) {
                        // Remove o doc do próprio rider (best-effort).
                        auth.currentUser?.uid?.let { selfUid ->
                            runCatching {
                                firestore.collection("convoys").document(roomCode)
                                    .collection("riders").document(selfUid).delete()
                            }
                        }
                    } else {
                        // Not confirmed yet, so skip the reset and keep the current state until a
                        // server snapshot arrives.
                        return@onEach
                    }
                } else {
                    // With NONE, server timestamps that are still pending come back empty instead
                    // of as estimated values.
                    val data = docSnap.data<ConvoyRoomDoc>(ServerTimestampBehavior.NONE)
                    _roomInfo.value = RoomInfo(
                        roomCode = roomCode,
                        name = data.name,
                        leaderUid = data.leaderUid,
                        pendingLeaderOfferTo = data.pendingLeaderOfferTo,
                        destinationLat = data.destinationLat,
                        destinationLng = data.destinationLng,
                        destinationLabel = data.destinationLabel,
                    )
                    // A live room doc updates roomInfo only and must not fall through to the
                    // finalize branch below.
                    return@onEach
                }

                // Sala finalizada: limpa o estado local e avisa a UI.
                resetLocalState()
                // Reached only after confirmed deletion. The listeners are cancelled by
                // resetLocalState, so no further snapshot can overwrite this state.
                _joinState.value = RoomJoinState.RoomFinalized
            }
            .launchIn(scope)

        // Listener da subcoleção de riders.
        ridersListenerJob?.cancel()
        // Fica true até (inclusive) o primeiro snapshot vindo do servidor.
        var stillSeedingRiders = true
        // stillSeedingRiders is a local of this attach, so joining another room restarts the
        // loading phase.
        ridersListenerJob = firestore.collection("convoys").document(roomCode)
            .collection("riders").snapshots
            .onEach { snap ->
                val leaderUid = _roomInfo.value?.leaderUid
                val riders = snap.documents.associate { doc ->
                    val row = doc.data<RiderDoc>(ServerTimestampBehavior.NONE)
                    doc.id to ConvoyRider(
                        id = doc.id,
                        callsign = row.callsign,
                        latitude = row.latitude,
                        longitude = row.longitude,
                        speedKmh = row.speedKmh,
                        bearing = row.bearing,
                        isSos = row.isSos,
                        sosReason = row.sosReason,
                        sosTimestamp = row.sosTimestamp,
                        chatMessage = row.chatMessage,
                        chatMessageTimestamp = row.chatMessageTimestamp,
                        voiceMessageUrl = row.voiceMessageUrl,
                        voiceMessageTimestamp = row.voiceMessageTimestamp,
                        batteryPct = row.batteryPct,
                        role = if (doc.id == leaderUid) RiderRole.LEADER else RiderRole.MEMBER,
                        signalSource = CommsTier.FIRESTORE,
                        lastSeenTimestamp = row.updatedAt,
                    )
                }
                // Publica o flag antes de atualizar os riders; o primeiro
                // snapshot que não vem do cache encerra a fase de carga.
                _isFirstRidersDelivery.value = stillSeedingRiders
                if (stillSeedingRiders) _seedRiders.value = riders
                // Order matters: the flag is published before being cleared, so the first snapshot
                // from the server is itself delivered with true, and only later snapshots report
                // false.
                if (!snap.metadata.isFromCache) stillSeedingRiders = false
                _remoteRiders.value = riders
            }
            .launchIn(scope)

        // Must come before the initial push, because pushSelfTelemetry does nothing unless
        // joinState is Joined.
        _joinState.value = RoomJoinState.Joined(
            roomCode = roomCode,
            roomName = roomName,
        )

        // Empurra um fix vazio pra criar o doc do rider já no join.
        scope.launch {
            // 0.0/0.0 only creates the rider doc. The first real fix overwrites it.
            pushSelfTelemetry(
                ConvoyRider(
                    id = uid,
                    callsign = callsign,
                    latitude = 0.0, longitude = 0.0,
                )
            )
        }
    }

    /**
     * Publica um fix do próprio rider, sobrescrevendo o doc dele na sala.
     * Não faz nada fora de uma sala ou sem sessão.
     */
    suspend fun pushSelfTelemetry(rider: ConvoyRider) {
        // Silently does nothing outside a room or without a session; callers get no error.
        val joined = _joinState.value as? RoomJoinState.Joined ?: return
        val uid = auth.currentUser?.uid ?: return
        val roomRef = firestore.collection("convoys").document(joined.roomCode)
            .collection("riders").document(uid)
        // set replaces the whole rider doc, so any field left at its default in [rider] is written
        // as that default.
        roomRef.set(
            RiderDoc(
                callsign = rider.callsign,
                latitude = rider.latitude,
                longitude = rider.longitude,
                speedKmh = rider.speedKmh,
                bearing = rider.bearing,
                isSos = rider.isSos,
                sosReason = rider.sosReason,
                sosTimestamp = rider.sosTimestamp,
                chatMessage = rider.chatMessage,
                chatMessageTimestamp = rider.chatMessageTimestamp,
                voiceMessageUrl = rider.voiceMessageUrl,
                voiceMessageTimestamp = rider.voiceMessageTimestamp,
                batteryPct = rider.batteryPct,
                updatedAt = nowMillis(),
            ),
        )
    }

    /**
     * Envia um áudio gravado (bytes do `.m4a`) pro Firebase Storage em
     * `convoys/{roomCode}/voice/{uid}_{ts}.m4a` e retorna a URL de
     * download + o timestamp.
     */
    suspend fun uploadVoiceMessage(audioBytes: ByteArray): Result<Pair<String, Long>> = runCatching {
        val joined = _joinState.value as? RoomJoinState.Joined
            ?: error("Não está em um comboio")
        val uid = auth.currentUser?.uid
            ?: error("Não autenticado")
        // The same timestamp goes into the file name and the returned value, so the two always
        // match.
        val timestamp = nowMillis()
        val ref = storage.reference.child("convoys/${joined.roomCode}/voice/${uid}_$timestamp.m4a")
        ref.putData(Data(audioBytes))
        val downloadUrl = ref.getDownloadUrl()
        downloadUrl to timestamp
    }

    /** Remove o arquivo de voz do Storage (best-effort). */
    suspend fun deleteVoiceMessage(url: String) {
        // Any failure, such as an unknown URL or a missing file, is swallowed.
        runCatching {
            val ref = storage.getReferenceFromUrl(url)
            ref.delete()
        }
    }

    /** Atualiza o nome da sala. */
    suspend fun setRoomName(name: String) {
        val joined = _joinState.value as? RoomJoinState.Joined ?: return
        firestore.collection("convoys").document(joined.roomCode)
            .updateFields("name" to name)
    }

    /** Líder oferta liderança a [targetUid]. O target ainda precisa **aceitar**
     * explicitamente via [acceptLeadershipOffer]. */
    suspend fun offerLeadership(targetUid: String) {
        val joined = _joinState.value as? RoomJoinState.Joined ?: return
        firestore.collection("convoys").document(joined.roomCode)
            .updateFields("pendingLeaderOfferTo" to targetUid)
    }

    /**
     * Clears the pending offer; this has the same effect on the doc as declineLeadershipOffer.
     */
    suspend fun withdrawLeadershipOffer() {
        val joined = _joinState.value as? RoomJoinState.Joined ?: return
        firestore.collection("convoys").document(joined.roomCode)
            .updateFields("pendingLeaderOfferTo" to null)
    }

    /** Target aceita a liderança. Efetiva: a sala passa pra ele. */
    suspend fun acceptLeadershipOffer() {
        val joined = _joinState.value as? RoomJoinState.Joined ?: return
        val uid = auth.currentUser?.uid ?: return
        // One update both sets the leader and clears the offer, so the room doc never shows the
        // new leader with an offer still pending.
        firestore.collection("convoys").document(joined.roomCode)
            .updateFields(
                "leaderUid" to uid,
                "pendingLeaderOfferTo" to null,
            )
    }

    suspend fun declineLeadershipOffer() {
        val joined = _joinState.value as? RoomJoinState.Joined ?: return
        firestore.collection("convoys").document(joined.roomCode)
            .updateFields("pendingLeaderOfferTo" to null)
    }

    /** Define o destino do comboio e limpa o apelido anterior. */
    suspend fun setDestination(lat: Double, lng: Double) {
        // The label is cleared together with the new point, so an old label never sticks to a
        // different destination.
        val joined = _joinState.value as? RoomJoinState.Joined ?: return
        firestore.collection("convoys").document(joined.roomCode)
            .updateFields(
                "destinationLat" to lat,
                "destinationLng" to lng,
                "destinationLabel" to null,
            )
    }

    /**
     * Atualiza o apelido do destino sem mexer em Lat/Lng.
     */
    suspend fun setDestinationLabel(label: String) {
        val joined = _joinState.value as? RoomJoinState.Joined ?: return
        firestore.collection("convoys").document(joined.roomCode)
            .updateFields("destinationLabel" to label)
    }

    suspend fun clearDestination() {
        val joined = _joinState.value as? RoomJoinState.Joined ?: return
        firestore.collection("convoys").document(joined.roomCode)
            .updateFields(
                "destinationLat" to null,
                "destinationLng" to null,
                "destinationLabel" to null,
            )
    }

    /** Sai da sala localmente: cancela listeners e limpa o estado. Não apaga
     * nenhum doc. */
    fun leaveRoom() {
        // Cancels the listeners before setting NotJoined, so no late snapshot can set state again
        // afterwards.
        resetLocalState()
        _joinState.value = RoomJoinState.NotJoined
    }

    /**
     * Finaliza a sala: apaga os docs de riders, depois o documento
     * `/convoys/{roomCode}`, e sai localmente. Fora de uma sala, não faz nada.
     */
    suspend fun finalizeRoom(): Result<Unit> = runCatching {
        // Outside a room this returns success without touching Firestore.
        val joined = _joinState.value as? RoomJoinState.Joined
        if (joined != null) {
            val ridersRef = firestore.collection("convoys").document(joined.roomCode)
                .collection("riders")
            // Apaga os docs de rider antes do pai; cada delete é best-effort.
            ridersRef.get().documents.forEach { doc ->
                runCatching { doc.reference.delete() }
            }
            // Locally this ends with NotJoined, not RoomFinalized: the own listeners stop before
            // the parent goes.
            leaveRoom()
            // The parent is deleted last. Other members' room listeners then see a confirmed
            // missing doc, delete their own rider doc and switch to RoomFinalized.
            firestore.collection("convoys").document(joined.roomCode).delete()
        }
    }

    /**
     * Does not touch joinState; each caller sets it afterwards.
     */
    private fun resetLocalState() {
        ridersListenerJob?.cancel()
        roomListenerJob?.cancel()
        ridersListenerJob = null
        roomListenerJob = null
        _remoteRiders.value = emptyMap()
        _isFirstRidersDelivery.value = false
        _seedRiders.value = emptyMap()
        _roomInfo.value = null
    }

    /**
     * Encerramento da instância: sai da sala localmente, como [leaveRoom].
     */
    fun shutdown() {
        leaveRoom()
    }
}
