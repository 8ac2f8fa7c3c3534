/*
 * Builds the app's root Compose screen from one ConvoyViewModel that holds all convoy state. The
 * view model is created once per owner with its location, identity, connectivity, Firestore and
 * LoRa collaborators, and every StateFlow it exposes is collected in a lifecycle-aware way. State
 * flows down into MainScreen and a set of dialogs, and user actions flow back up as view model
 * method references. Which dialogs appear depends on view model state (selected rider, join state,
 * leadership offer, download estimate) plus two local flags for the room and leader panels.
 */
package com.wellanix.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.wellanix.app.data.FirestoreConvoySync
import com.wellanix.app.data.LocationTracker
import com.wellanix.app.data.NoOpLoRaTransport
import com.wellanix.app.data.RiderIdentityStore
import com.wellanix.app.data.RoomJoinState
import com.wellanix.app.data.createConnectivityObserver
import com.wellanix.app.data.createRiderDataStore
import com.wellanix.app.ui.screens.LeaderPanelDialog
import com.wellanix.app.ui.screens.LeadershipOfferDialog
import com.wellanix.app.ui.screens.MainScreen
import com.wellanix.app.ui.screens.OfflineDownloadConfirmDialog
import com.wellanix.app.ui.screens.RiderDetailsDialog
import com.wellanix.app.ui.screens.RoomDialog
import com.wellanix.app.ui.theme.WellaNixTheme
import com.wellanix.app.viewmodel.ConvoyViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Root composable.
 *
 * `locationPermissionDenied` and `onOpenLocationSettings` let the caller surface a
 * denied location permission; both default to "not denied" and a no-op.
 */
@Composable
fun App(
    locationTracker: LocationTracker,
    locationPermissionDenied: Boolean = false,
    onOpenLocationSettings: () -> Unit = {},
) {
    // The theme wraps everything below it, so MainScreen and every dialog read colours from
    // WellaNixTheme, including the Scaffold background.
    WellaNixTheme {
        // The initializer runs only when the current ViewModelStoreOwner has no ConvoyViewModel
        // yet. Later recompositions reuse the existing instance, so a different locationTracker
        // passed to App after creation does not reach the view model. The Firestore scope uses
        // SupervisorJob so one failed child coroutine does not cancel its siblings.
        val convoyViewModel: ConvoyViewModel = viewModel(
            initializer = {
                ConvoyViewModel(
                    locationTracker   = locationTracker,
                    identityStore        = RiderIdentityStore(createRiderDataStore()),
                    connectivityObserver = createConnectivityObserver(),
                    firestoreSync        = FirestoreConvoySync(CoroutineScope(SupervisorJob() + Dispatchers.Default)),
                    // No-op transport: no LoRa link is used here.
                    loRaTransport        = NoOpLoRaTransport(),
                )
            },
        )

        // Each collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED.
        // Reading a delegated value here subscribes this composable, so any emission recomposes
        // App and passes the new value on.
        val allRiders           by convoyViewModel.allRiders.collectAsStateWithLifecycle()
        val selfRider           by convoyViewModel.selfRider.collectAsStateWithLifecycle()
        val distressedCompanion by convoyViewModel.distressedCompanion.collectAsStateWithLifecycle()
        val isSosActive         by convoyViewModel.isSosActive.collectAsStateWithLifecycle()
        val isRecordingVoice    by convoyViewModel.isRecordingVoice.collectAsStateWithLifecycle()
        val activeTier          by convoyViewModel.activeTier.collectAsStateWithLifecycle()
        val selectedRider       by convoyViewModel.selectedRider.collectAsStateWithLifecycle()
        val roomJoinState       by convoyViewModel.roomJoinState.collectAsStateWithLifecycle()
        // roomInfo is nullable, so its name and destinationLabel are read with safe calls and fall
        // back when no room data is present.
        val roomInfo            by convoyViewModel.roomInfo.collectAsStateWithLifecycle()
        // Name shown by the main screen; falls back to "Manada" when the room has no name.
        val convoyName = roomInfo?.name?.takeIf { it.isNotBlank() } ?: "Manada"

        // These are plain remember flags, not rememberSaveable. They survive recomposition but
        // reset to false when the activity is recreated, which closes the room and leader panels.
        var showRoomDialog       by remember { mutableStateOf(false) }
        var showLeaderPanel      by remember { mutableStateOf(false) }
        // Leadership & destination.
        val isLeader                  by convoyViewModel.isLeader.collectAsStateWithLifecycle()
        // This is a Boolean, and the leadership offer dialog is drawn for as long as it stays
        // true.
        val pendingOfferForMe         by convoyViewModel.pendingLeadershipOfferForMe.collectAsStateWithLifecycle()
        val destination               by convoyViewModel.destination.collectAsStateWithLifecycle()
        val routeResult               by convoyViewModel.routeResult.collectAsStateWithLifecycle()
        val destinationError          by convoyViewModel.destinationError.collectAsStateWithLifecycle()
        // This is only compared against a rider's id to mark and toggle "go to" in the rider
        // details dialog.
        val personalTargetRiderId     by convoyViewModel.personalTargetRiderId.collectAsStateWithLifecycle()
        // Offline tile download UX.
        val showOfflineMapBanner      by convoyViewModel.showOfflineMapBanner.collectAsStateWithLifecycle()
        // A non-null estimate opens the download confirmation dialog. Progress and regions are
        // only passed to the leader panel.
        val offlineDownloadEstimate   by convoyViewModel.offlineDownloadEstimate.collectAsStateWithLifecycle()
        val offlineDownloadProgress   by convoyViewModel.offlineDownloadProgress.collectAsStateWithLifecycle()
        val offlineRegions            by convoyViewModel.offlineRegions.collectAsStateWithLifecycle()

        // The Scaffold's innerPadding is applied to the Box, so the map screen and dialogs stay
        // out of the space the Scaffold reserves.
        Scaffold(containerColor = MaterialTheme.colorScheme.background) { innerPadding ->
            Box(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentAlignment = Alignment.TopStart,
            ) {
                // The main screen only receives values and callbacks. The two panel callbacks flip
                // local flags here, and every other action goes straight to the view model.
                MainScreen(
                    allRiders              = allRiders,
                    selfRider              = selfRider,
                    distressedCompanion    = distressedCompanion,
                    isSosActive            = isSosActive,
                    isRecordingVoice       = isRecordingVoice,
                    activeTier             = activeTier,
                    routeDestinationPoint  = destination,
                    routeResult            = routeResult,
                    convoyName             = convoyName,
                    roomDestinationLabel   = roomInfo?.destinationLabel,
                    locationPermissionDenied = locationPermissionDenied,
                    onOpenLocationSettings   = onOpenLocationSettings,
                    showOfflineMapBanner     = showOfflineMapBanner,
                    onRequestOfflineDownload = convoyViewModel::requestOfflineDownload,
                    onSelectRider             = convoyViewModel::selectRider,
                    onShowLeaderPanel         = { showLeaderPanel = true },
                    onShowRoomDialog          = { showRoomDialog = true },
                    onToggleSos               = convoyViewModel::toggleSos,
                    onCancelSos               = convoyViewModel::cancelSos,
                    onSendChatMessage         = convoyViewModel::sendChatMessage,
                    onStartVoiceRecording     = convoyViewModel::startVoiceRecording,
                    onStopVoiceRecordingAndSend = convoyViewModel::stopVoiceRecordingAndSend,
                    modifier                   = Modifier.fillMaxSize(),
                )

                // Clearing the selection through selectRider(null) is what closes this dialog. The
                // go-to toggle compares ids: if personalTargetRiderId is "r7" and this dialog
                // shows r7, tapping stops following; for any other rider it switches the target to
                // that rider.
                selectedRider?.let { rider ->
                    RiderDetailsDialog(
                        rider        = rider,
                        selfRider    = selfRider,
                        isGoingToRider = personalTargetRiderId == rider.id,
                        onToggleGoTo = {
                            if (personalTargetRiderId == rider.id) convoyViewModel.stopGoingToRider()
                            else convoyViewModel.goToRider(rider.id)
                        },
                        onDismiss    = { convoyViewModel.selectRider(null) },
                    )
                }

                // Non-dismissable onboarding, shown while not in a room, after a failed
                // join, or after the leader finalized the room. It is prefilled with the
                // current callsign and, when there is one, the reason.
                val needsOnboarding = roomJoinState is RoomJoinState.NotJoined ||
                    roomJoinState is RoomJoinState.JoinFailed ||
                    roomJoinState is RoomJoinState.RoomFinalized
                // Onboarding is checked first, so the optional room dialog is suppressed whenever
                // the join state needs onboarding, even if showRoomDialog is true.
                if (needsOnboarding) {
                    // The error text is chosen in order: a JoinFailed reason, then a fixed message
                    // for RoomFinalized, otherwise null for NotJoined. The dialog passes name
                    // before callsign but createRoom takes callsign first, so the arguments are
                    // swapped here.
                    RoomDialog(
                        dismissible           = false,
                        initialCallsign       = selfRider.callsign,
                        errorMessage          = (roomJoinState as? RoomJoinState.JoinFailed)?.reason
                            ?: if (roomJoinState is RoomJoinState.RoomFinalized) "O Líder encerrou este comboio." else null,
                        onJoinRoom   = { code, callsign -> convoyViewModel.joinRoom(code, callsign) },
                        onCreateRoom = { name,  callsign -> convoyViewModel.createRoom(callsign, name) },
                        onDismiss    = { /* no-op: cannot dismiss onboarding */ },
                    )
                } else if (showRoomDialog) {
                    // Post-join room management. Not forced — user can dismiss this
                    // and keep riding in their current room.
                    RoomDialog(
                        onJoinRoom   = { code, callsign -> convoyViewModel.joinRoom(code, callsign); showRoomDialog = false },
                        onCreateRoom = { name,  callsign -> convoyViewModel.createRoom(callsign, name); showRoomDialog = false },
                        onDismiss    = { showRoomDialog = false },
                    )
                }

                // The panel opens for any rider, not just the leader. isLeader is passed in so the
                // dialog can decide what to offer. The self rider is excluded from otherRiders.
                // hasRoute is true only when a route result exists.
                if (showLeaderPanel) {
                    // requestOfflineDownload is shared with the main screen's banner, so both
                    // entry points lead to the same estimate and confirmation flow.
                    LeaderPanelDialog(
                        isLeader           = isLeader,
                        selfRider          = selfRider,
                        otherRiders        = allRiders.filter { !it.isSelf },
                        roomInfo           = roomInfo,
                        destinationError   = destinationError,
                        onSetCallsign      = convoyViewModel::setCallsign,
                        onSetRoomName      = convoyViewModel::setRoomName,
                        onOfferLeadership  = convoyViewModel::offerLeadership,
                        onWithdrawOffer    = convoyViewModel::withdrawLeadershipOffer,
                        onSetDestination   = convoyViewModel::setDestinationFromLink,
                        onSetDestinationLabel = convoyViewModel::setDestinationLabel,
                        onClearDestination = convoyViewModel::clearDestination,
                        onLeaveRoom        = convoyViewModel::leaveRoom,
                        onFinalizeRoom     = convoyViewModel::finalizeRoom,
                        onDismiss          = { showLeaderPanel = false },
                        hasRoute            = routeResult != null,
                        offlineRegions      = offlineRegions,
                        offlineDownloadProgress = offlineDownloadProgress,
                        onDownloadOfflineRegion = convoyViewModel::requestOfflineDownload,
                        onDeleteOfflineRegion   = convoyViewModel::deleteOfflineRegion,
                    )
                }

                // Leadership offer prompt, shown while the current leader has offered
                // leadership to this rider.
                if (pendingOfferForMe) {
                    // Accept and decline go straight to the view model. This dialog disappears
                    // only once the view model sets pendingLeadershipOfferForMe back to false.
                    LeadershipOfferDialog(
                        onAccept  = convoyViewModel::acceptLeadershipOffer,
                        onDecline = convoyViewModel::declineLeadershipOffer,
                    )
                }

                // Offline map download confirmation, shown while a download estimate
                // is pending.
                offlineDownloadEstimate?.let { estimate ->
                    OfflineDownloadConfirmDialog(
                        estimate  = estimate,
                        onConfirm = convoyViewModel::confirmOfflineDownload,
                        onCancel  = convoyViewModel::cancelOfflineDownloadRequest,
                    )
                }
            }
        }
    }
}
