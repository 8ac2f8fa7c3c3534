package com.wellanix.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellanix.app.data.CommsTier
import com.wellanix.app.data.CommsTierSelector
import com.wellanix.app.data.ConnectivityObserver
import com.wellanix.app.data.ConvoyRider
import com.wellanix.app.data.FirestoreConvoySync
import com.wellanix.app.data.GoogleMapsLinkParser
import com.wellanix.app.data.GoogleTileConfig
import com.wellanix.app.data.LoRaConnectionState
import com.wellanix.app.data.LoRaTransport
import com.wellanix.app.data.LocationTracker
import com.wellanix.app.data.NoOpLoRaTransport
import com.wellanix.app.data.OfflineRegion
import com.wellanix.app.data.OfflineTileStore
import com.wellanix.app.data.createOfflineTileStore
import com.wellanix.app.data.RiderIdentityStore
import com.wellanix.app.data.RoomInfo
import com.wellanix.app.data.RoomJoinState
import com.wellanix.app.data.RouteEngine
import com.wellanix.app.data.createRouteEngine
import com.wellanix.app.data.RouteResult
import com.wellanix.app.data.SoundPlayer
import com.wellanix.app.data.createSoundPlayer
import com.wellanix.app.data.TileCoord
import com.wellanix.app.data.TileMath
import com.wellanix.app.data.VoiceRecorder
import com.wellanix.app.data.createVoiceRecorder
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

private const val VOICE_MESSAGE_EXPIRY_MS = 10 * 60 * 1000L // 10 minutes

/**
 * Voice-note payloads smaller than this are treated as unplayable.
 */
private const val MIN_VOICE_MESSAGE_BYTES = 2_000

/**
 * Average size of a single cached map tile, in bytes.
 */
private const val AVG_TILE_BYTES = 22_000L

/**
 * Maximum length of a free-text convoy chat message.
 */
internal const val CHAT_MESSAGE_MAX_LENGTH = 80

internal const val NORMAL_PUSH_INTERVAL_MS = 10_000L

internal const val SOS_MOVING_PUSH_INTERVAL_MS = 1_000L

internal const val SOS_MOVING_SPEED_THRESHOLD_KMH = 5.0f

internal const val SOS_STATIONARY_PUSH_INTERVAL_MS = 5_000L

/**
 * LoRa is usable only when a device is paired and currently connected.
 */
internal fun ConvoyViewModel.loRaAvailable(
    paired: Boolean,
    state: LoRaConnectionState,
): Boolean = paired && state == LoRaConnectionState.CONNECTED

/**
 * Whether the room has a pending leadership offer addressed to this rider.
 */
internal fun ConvoyViewModel.pendingLeadershipOfferForMe(
    info: RoomInfo?,
    self: ConvoyRider,
): Boolean = info != null && info.pendingLeaderOfferTo == self.id

/**
 * The target the route region is computed for, or null when there is none.
 * A distressed rider wins; else an explicit target id; else the room's
 * shared destination.
 */
internal fun ConvoyViewModel.computeRouteRegionTarget(
    info: RoomInfo?,
    targetId: String?,
    distressed: ConvoyRider?,
): ConvoyViewModel.RouteRegionTarget? = when {
    // Distress is checked first, so it wins even when targetId is set. Only this branch passes
    // true.
    distressed != null ->
        ConvoyViewModel.RouteRegionTarget("distress:${distressed.id}", true)
    // Each key has a prefix, so a target id can never equal a distress or shared key.
    targetId != null -> ConvoyViewModel.RouteRegionTarget("target:$targetId", false)
    // Both coordinates must be present; a destination with only one of them set gives null.
    info?.destinationLat != null && info.destinationLng != null ->
        ConvoyViewModel.RouteRegionTarget(
            "shared:${info.destinationLat},${info.destinationLng}",
            false,
        )
    else -> null
}

class ConvoyViewModel(
    internal val locationTracker: LocationTracker,
    private val identityStore: RiderIdentityStore,
    private val connectivityObserver: ConnectivityObserver,
    internal val firestoreSync: FirestoreConvoySync,
    // Sem hardware LoRa informado, o transport default é o No-Op.
    private val loRaTransport: LoRaTransport = NoOpLoRaTransport(),
    internal val routeEngine: RouteEngine = createRouteEngine(),
    internal val soundPlayer: SoundPlayer = createSoundPlayer(),
    private val voiceRecorder: VoiceRecorder = createVoiceRecorder(),
    internal val offlineTileStore: OfflineTileStore = createOfflineTileStore(),
) : ViewModel() {

    val selfRider: StateFlow<ConvoyRider> = locationTracker.currentLocation

    /** True enquanto o SOS do piloto local está ligado. */
    internal val _isSosActive = MutableStateFlow(false)
    val isSosActive: StateFlow<Boolean> = _isSosActive.asStateFlow()

    /** True enquanto o piloto esta gravando um recado de voz. */
    private val _isRecordingVoice = MutableStateFlow(false)
    val isRecordingVoice: StateFlow<Boolean> = _isRecordingVoice.asStateFlow()

    /** The latest recorder start; a stop waits for it. */
    private var voiceRecordingStart: Deferred<Boolean>? = null

    private val _selectedRider = MutableStateFlow<ConvoyRider?>(null)
    val selectedRider: StateFlow<ConvoyRider?> = _selectedRider.asStateFlow()

    /** Estado de entrada na sala. */
    val roomJoinState: StateFlow<RoomJoinState> = firestoreSync.joinState

    /** Dados ao vivo da sala: líder atual, destino, etc. */
    val roomInfo: StateFlow<RoomInfo?> = firestoreSync.roomInfo

    /** True enquanto o piloto local for o líder da sala, segundo o documento da sala. */
    val isLeader: StateFlow<Boolean> = combine(roomInfo, selfRider) { info, self ->
        isLeader(info, self)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /** True enquanto a sala tem uma oferta de lideranca aguardando este piloto aceitar ou recusar. */
    val pendingLeadershipOfferForMe: StateFlow<Boolean> = combine(roomInfo, selfRider) { info, self ->
        pendingLeadershipOfferForMe(info, self)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * Destino pessoal, vale so para o piloto local, sem alterar nada na sala compartilhada.
     */
    private val _personalTargetRiderId = MutableStateFlow<String?>(null)
    val personalTargetRiderId: StateFlow<String?> = _personalTargetRiderId.asStateFlow()

    /** Rota calculada pro destino atual, null enquanto nada roteado. */
    internal val _routeResult = MutableStateFlow<RouteResult?>(null)
    val routeResult: StateFlow<RouteResult?> = _routeResult.asStateFlow()

    /** Erro da última tentativa de definir o destino por link, pra UI avisar o piloto. */
    private val _destinationError = MutableStateFlow<String?>(null)
    val destinationError: StateFlow<String?> = _destinationError.asStateFlow()

    /** Verdadeiro só se o device tem hardware LoRa pareado e conectado. */
    private val loRaAvailable = combine(
        loRaTransport.isHardwarePaired,
        loRaTransport.connectionState,
    ) { paired, connectionState ->
        loRaAvailable(paired, connectionState)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * Joined means the join state is Joined.
     */
    private val roomJoined = ConvoyViewModelJoinedFlow(roomJoinState)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /** Seleciona o tier de comunicação ativo (internet, sala, LoRa). */
    private val tierSelector = CommsTierSelector(
        hasValidatedInternet = connectivityObserver.hasValidatedInternet,
        roomJoined = roomJoined,
        loRaAvailable = loRaAvailable,
        scope = viewModelScope
    )

    val activeTier: StateFlow<CommsTier> = tierSelector.activeTier

    /** Lista de riders exibida no mapa: o próprio piloto local mais os companheiros remotos. */
    val allRiders: StateFlow<List<ConvoyRider>> = combine(
        locationTracker.currentLocation,
        firestoreSync.remoteRiders,
        roomInfo,
    ) { self, remotes, info ->
        combineRiders(self, remotes, info)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Companheiro em SOS atual, `null` enquanto todo mundo está bem. */
    val distressedCompanion: StateFlow<ConvoyRider?> = ConvoyViewModelSosRiderFlow(allRiders)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Alvo de navegação: companheiro em SOS primeiro, depois o destino pessoal,
     * depois o destino da sala.
     */
    private val destinationTarget = combine(
        roomInfo,
        _personalTargetRiderId,
        distressedCompanion,
    ) { info, personalTargetId, distressed ->
        if (distressed != null) {
            // This priority (SOS, personal, room) must stay identical in destination and
            // routeRegionTarget, or the route and the download target disagree.
            distressed.id
        } else if (personalTargetId != null) {
            personalTargetId
        } else {
            val lat = info?.destinationLat
            val lng = info?.destinationLng
            if (lat != null && lng != null) Pair(lat, lng) else null
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Latitude/longitude do destino atual, resolvida com a mesma prioridade do alvo acima. */
    val destination: StateFlow<Pair<Double, Double>?> = combine(
        roomInfo,
        allRiders,
        _personalTargetRiderId,
        distressedCompanion,
    ) { info, riders, personalTargetId, distressed ->
        resolveDestination(info, riders, personalTargetId, distressed)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Alvo da rota pra baixar offline; destino pessoal ou socorro ficam marcados como
     * emergência e não são baixados.
     */
    internal val routeRegionTarget: StateFlow<RouteRegionTarget?> = combine(
        roomInfo,
        _personalTargetRiderId,
        distressedCompanion,
    ) { info, personalTargetId, distressed ->
        computeRouteRegionTarget(info, personalTargetId, distressed)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Regiões já baixadas neste aparelho. */
    private val _offlineRegions = MutableStateFlow<List<OfflineRegion>>(emptyList())
    val offlineRegions: StateFlow<List<OfflineRegion>> = _offlineRegions.asStateFlow()

    /** Estimativa mostrada pro piloto confirmar antes de baixar. */
    private val _offlineDownloadEstimate = MutableStateFlow<OfflineDownloadEstimate?>(null)
    val offlineDownloadEstimate: StateFlow<OfflineDownloadEstimate?> = _offlineDownloadEstimate.asStateFlow()

    /**
     * Set together with the estimate and cleared together with it.
     */
    private var pendingOfflineTiles: List<TileCoord> = emptyList()

    /** Progresso do download em andamento (feitos, total), null quando nada baixando. */
    private val _offlineDownloadProgress = MutableStateFlow<Pair<Int, Int>?>(null)
    val offlineDownloadProgress: StateFlow<Pair<Int, Int>?> = _offlineDownloadProgress.asStateFlow()

    internal val _showOfflineMapBanner = MutableStateFlow(false)
    val showOfflineMapBanner: StateFlow<Boolean> = _showOfflineMapBanner.asStateFlow()

    init {
        connectivityObserver.start()
        tierSelector.start()
        locationTracker.startTracking()

        viewModelScope.launch {
            // If fetching the uid fails, the self id keeps its previous value. The callsign
            // collection below still starts, only after the uid attempt finishes.
            runCatching { firestoreSync.currentOrNewUid() }
                .onSuccess { uid -> locationTracker.setSelfId(uid) }
            identityStore.savedCallsign.collectLatest { saved -> collectCallsign(saved) }
        }

        // Volta pra última sala salva.
        viewModelScope.launch {
            identityStore.lastRoomCode.collectLatest { code ->
                // The saved callsign goes to the tracker first, so the join never uses the placeholder.
                identityStore.savedCallsign.first()?.let { collectCallsign(it) }
                collectJoinCode(code)
            }
        }

        // Com internet, publica a telemetria do piloto local a cada atualização.
        viewModelScope.launch {
            // collectLatest cancels the push loop when the tier changes.
            activeTier.collectLatest { tier -> pushTelemetry(tier, this) }
        }

        // Recalcula a rota sempre que o alvo de navegação muda.
        viewModelScope.launch {
            // The target is a rider id, not a position, so a companion moving does not restart the
            // loop; refreshRoute recomputes from the current positions every 30 s.
            destinationTarget.collectLatest { target -> refreshRoute(target, this) }
        }

        // Sugere baixar a rota quando ela ainda não está no disco.
        viewModelScope.launch {
            // Recomputed only when the target changes. After a download, confirmOfflineDownload
            // hides the banner directly.
            routeRegionTarget.collectLatest { target -> updateOfflineBanner(target) }
        }

        refreshOfflineRegions()

        viewModelScope.launch {
            // The initial false is collected too, but the alert loop runs only while true.
            isSosActive.collectLatest { active -> runSosAlerts(active, this) }
        }

        viewModelScope.launch {
            // Restarts the alert loop on every distinct value the flow emits; null stops it.
            distressedCompanion.collectLatest { distressed -> alertLoop(this, this@ConvoyViewModel, distressed) }
        }

        // Toca o aviso quando um companheiro manda uma mensagem nova no chat.
        viewModelScope.launch {
            allRiders.collect(ChatPingCollector(this@ConvoyViewModel, mutableMapOf()))
        }

        // Toca um recado de voz novo de um companheiro.
        viewModelScope.launch {
            allRiders.collect(VoiceMessageCollector(this@ConvoyViewModel, mutableMapOf()))
        }
    }

    /**
     * Null for emergency targets, with no target, or before a route exists, so nothing can be
     * downloaded then.
     */
    private fun currentRouteTiles(): Pair<RouteRegionTarget, List<TileCoord>>? {
        val target = routeRegionTarget.value ?: return null
        if (target.isEmergency) {
            return null
        }
        val route = _routeResult.value ?: return null
        // Only zoom 16 is fetched for the route.
        val zoom = 16
        val tiles = TileMath.tilesForRoute(route.points, listOf(zoom), 1)
            .map { (z, x, y) ->
                TileCoord(z, x, y, GoogleTileConfig.tileUrl(z, x, y))
            }
        return target to tiles
    }

    /** Prepara a estimativa de tamanho antes de baixar, nunca começa sem o piloto confirmar. */
    fun requestOfflineDownload() {
        // Does nothing when no downloadable route exists.
        val (target, tiles) = currentRouteTiles() ?: return
        pendingOfflineTiles = tiles
        // Without a room label, the current time in milliseconds keeps the label distinct.
        val label = roomInfo.value?.destinationLabel?.let { "Rota para $it" }
            ?: "Rota (${System.currentTimeMillis()})"
        // ~22 KB por tile, só pra mostrar um tamanho estimado antes de baixar.
        _offlineDownloadEstimate.value = OfflineDownloadEstimate(
            target.key,
            label,
            tiles.size,
            tiles.size * AVG_TILE_BYTES,
        )
    }

    fun cancelOfflineDownloadRequest() {
        _offlineDownloadEstimate.value = null
        pendingOfflineTiles = emptyList()
    }

    fun confirmOfflineDownload() {
        val estimate = _offlineDownloadEstimate.value ?: return
        // Tiles are captured before the pending state is cleared. A second confirm then finds no
        // estimate and returns.
        val tiles = pendingOfflineTiles
        _offlineDownloadEstimate.value = null
        pendingOfflineTiles = emptyList()
        viewModelScope.launch {
            // Progress starts at zero of the full count and goes back to null when the download
            // returns.
            _offlineDownloadProgress.value = 0 to tiles.size
            offlineTileStore.downloadRegion(estimate.regionKey, estimate.label, tiles) { done, total ->
                _offlineDownloadProgress.value = done to total
            }
            _offlineDownloadProgress.value = null
            _showOfflineMapBanner.value = false
            refreshOfflineRegions()
        }
    }

    fun deleteOfflineRegion(regionId: String) {
        viewModelScope.launch {
            // The delete finishes before the refresh reads the list.
            offlineTileStore.deleteRegion(regionId)
            refreshOfflineRegions()
        }
    }

    /**
     * Launches its own coroutine, so the list updates after the caller returns.
     */
    private fun refreshOfflineRegions() {
        viewModelScope.launch {
            _offlineRegions.value = offlineTileStore.listRegions()
        }
    }

    fun createRoom(callsign: String, roomName: String?) {
        viewModelScope.launch {
            setCallsign(callsign)
            val result = firestoreSync.createRoom(callsign, roomName)
            // The code is saved only on success, so a failed create leaves the previous saved
            // room.
            result.onSuccess { code ->
                identityStore.saveLastRoomCode(code)
            }
        }
    }

    fun joinRoom(roomCode: String, callsign: String) {
        viewModelScope.launch {
            setCallsign(callsign)
            val result = firestoreSync.joinRoom(roomCode, callsign)
            result.onSuccess {
                identityStore.saveLastRoomCode(roomCode)
            }
        }
    }

    fun leaveRoom() {
        firestoreSync.leaveRoom()
        // The personal target is tied to the room, so leaving drops it.
        _personalTargetRiderId.value = null
        viewModelScope.launch {
            identityStore.saveLastRoomCode(null)
        }
    }

    fun finalizeRoom() {
        // The personal target is dropped immediately. The saved code is cleared only when
        // finalizing succeeds.
        _personalTargetRiderId.value = null
        viewModelScope.launch {
            val result = firestoreSync.finalizeRoom()
            result.onSuccess {
                identityStore.saveLastRoomCode(null)
            }
        }
    }

    /** Oferece a lideranca a outro piloto desta sala. */
    fun offerLeadership(targetRiderId: String) {
        viewModelScope.launch { firestoreSync.offerLeadership(targetRiderId) }
    }

    /** Retira uma oferta pendente, antes do destinatario responder. */
    fun withdrawLeadershipOffer() {
        viewModelScope.launch { firestoreSync.withdrawLeadershipOffer() }
    }

    /** Aceita a oferta pendente destinada a este piloto. */
    fun acceptLeadershipOffer() {
        viewModelScope.launch { firestoreSync.acceptLeadershipOffer() }
    }

    /** Recusa a oferta pendente destinada a este piloto. */
    fun declineLeadershipOffer() {
        viewModelScope.launch { firestoreSync.declineLeadershipOffer() }
    }

    /** Extrai coordenadas de um link do Google Maps (ou coordenadas coladas) e define como destino da sala. */
    fun setDestinationFromLink(text: String) {
        viewModelScope.launch {
            _destinationError.value = null
            val latLng = GoogleMapsLinkParser.extractLatLng(text)
            if (latLng == null) {
                // Clearing the error first means an identical message still reaches the UI as a
                // change.
                _destinationError.value = "N\u00e3o encontrei coordenadas nesse link. Copie o link completo do Google Maps (ou as coordenadas) e tente de novo."
                return@launch
            }
            runCatching {
                firestoreSync.setDestination(latLng.first, latLng.second)
            }.onFailure {
                _destinationError.value = "N\u00e3o consegui salvar o destino, verifique sua conex\u00e3o e tente de novo."
            }
        }
    }

    /** Tira o destino atual da sala. */
    fun clearDestination() {
        viewModelScope.launch { firestoreSync.clearDestination() }
    }

    /** Define um apelido pro destino atual da sala (até 24 caracteres). */
    fun setDestinationLabel(label: String) {
        // Whitespace-only labels are ignored. Longer ones are cut to 24 characters after trimming.
        val clean = label.trim().take(24)
        if (clean.isEmpty()) return
        viewModelScope.launch { firestoreSync.setDestinationLabel(clean) }
    }

    /** Passa a navegar até este companheiro, só pro piloto local. */
    fun goToRider(riderId: String) {
        _personalTargetRiderId.value = riderId
    }

    /** Para de seguir o companheiro e volta ao destino da sala. */
    fun stopGoingToRider() {
        _personalTargetRiderId.value = null
    }

    /** Renomeia a sala (até 24 caracteres). */
    fun setRoomName(name: String) {
        val clean = name.trim().take(24)
        if (clean.isEmpty()) return
        viewModelScope.launch { firestoreSync.setRoomName(clean) }
    }

    fun setCallsign(name: String) {
        // Cut to 12 characters without trimming. The tracker is updated right away and storage
        // asynchronously.
        val clean = name.take(12)
        locationTracker.updateSelfCallsign(clean)
        viewModelScope.launch { identityStore.saveCallsign(clean) }
    }

    /** Liga ou desliga o SOS do piloto local e publica na hora se houver internet. */
    fun toggleSos() {
        val newSos = !_isSosActive.value
        _isSosActive.value = newSos
        locationTracker.updateSelfSos(newSos)
        viewModelScope.launch {
            // Publishes only with validated internet. Otherwise the change stays local in the
            // tracker.
            if (connectivityObserver.hasValidatedInternet.value) {
                firestoreSync.pushSelfTelemetry(locationTracker.currentLocation.value)
            }
        }
    }

    /**
     * Always sets false, so calling it with SOS already off is harmless.
     */
    fun cancelSos() {
        _isSosActive.value = false
        locationTracker.updateSelfSos(false)
        viewModelScope.launch {
            if (connectivityObserver.hasValidatedInternet.value) {
                firestoreSync.pushSelfTelemetry(locationTracker.currentLocation.value)
            }
        }
    }

    fun sendChatMessage(text: String) {
        val clean = text.trim().take(CHAT_MESSAGE_MAX_LENGTH)
        if (clean.isEmpty()) return

        locationTracker.updateSelfChatMessage(clean)
        viewModelScope.launch {
            // Plays for the rider's own message. Incoming pings exclude self by id.
            soundPlayer.playChatPing()
            if (connectivityObserver.hasValidatedInternet.value) {
                firestoreSync.pushSelfTelemetry(locationTracker.currentLocation.value)
            }
        }
    }

    /** Começa a gravar um recado de voz, se ainda não estiver gravando. */
    fun startVoiceRecording() {
        // The flag turns true before startRecording runs, so a second tap returns at the guard, and
        // back to false if the start fails.
        if (_isRecordingVoice.value) return
        _isRecordingVoice.value = true
        voiceRecordingStart = viewModelScope.async {
            voiceRecorder.startRecording().also { started -> if (!started) _isRecordingVoice.value = false }
        }
    }

    /**
     * Para a gravacao, envia o recado e anuncia a URL na telemetria pro resto da sala.
     * Gravacoes muito curtas sao descartadas.
     */
    fun stopVoiceRecordingAndSend() {
        if (!_isRecordingVoice.value) return
        // The flag is cleared before stopRecording suspends, so a second tap returns at the guard
        // and cannot stop twice.
        _isRecordingVoice.value = false
        viewModelScope.launch {
            // A stop tapped while the start is pending waits for it; a failed start has nothing to send.
            if (voiceRecordingStart?.await() != true) return@launch
            // This coroutine runs in viewModelScope, so clearing the view model during the
            // ten-minute wait cancels both the expiry and the delete.
            val bytes = voiceRecorder.stopRecording()
            // Recordings under 2,000 bytes, or none at all, are dropped without upload.
            if (bytes.size < MIN_VOICE_MESSAGE_BYTES) {
                return@launch
            }
            firestoreSync.uploadVoiceMessage(bytes).onSuccess { (url, timestamp) ->
                locationTracker.updateSelfVoiceMessage(url, timestamp)
                if (connectivityObserver.hasValidatedInternet.value) {
                    firestoreSync.pushSelfTelemetry(locationTracker.currentLocation.value)
                }
                // Depois de 10 minutos o recado expira: sai da telemetria se ainda for o
                // atual, e o arquivo enviado é apagado.
                delay(VOICE_MESSAGE_EXPIRY_MS)
                // The timestamp check keeps a newer recording from being wiped by an older
                // message's timer. The uploaded file is deleted either way.
                if (locationTracker.currentLocation.value.voiceMessageTimestamp == timestamp) {
                    locationTracker.updateSelfVoiceMessage("", 0L)
                    if (connectivityObserver.hasValidatedInternet.value) {
                        firestoreSync.pushSelfTelemetry(locationTracker.currentLocation.value)
                    }
                }
                firestoreSync.deleteVoiceMessage(url)
            }
        }
    }

    fun selectRider(rider: ConvoyRider?) {
        _selectedRider.value = rider
    }

    override fun onCleared() {
        super.onCleared()
        locationTracker.stopTracking()
        connectivityObserver.stop()
        firestoreSync.shutdown()
        soundPlayer.release()
        voiceRecorder.release()
    }

    data class OfflineDownloadEstimate(
        val regionKey: String,
        val label: String,
        val tileCount: Int,
        val estimatedBytes: Long,
    )

    /**
     * Key identifies the stored region. isEmergency marks rider targets that are never downloaded.
     */
    internal data class RouteRegionTarget(
        val key: String,
        val isEmergency: Boolean,
    )
}
