package com.wellanix.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Thin policy engine that selects the active comms tier based on
 * internet health and Firestore room state. LoRa presence is tracked
 * as observational state only — it does **not** influence the desired
 * tier.
 *
 * Policy:
 *
 *   has internet + roomJoined  →  [CommsTier.FIRESTORE]
 *   otherwise                  →  [CommsTier.LORA]
 *
 * ## Anti-Flapping Debounce
 *
 * A raw `combine` would switch on every change of the asynchronous
 * boolean input flows, e.g. while they settle during startup.
 *
 * To prevent this, a two-tiered debounce is applied via
 * [kotlinx.coroutines.flow.collectLatest]:
 *
 * ### **Promotion (desired = [CommsTier.FIRESTORE])**
 *
 * Waits [promoteDelayMs] (default 7 seconds).
 *
 * ### **Demotion (desired = [CommsTier.LORA])**
 *
 * Waits [demoteDelayMs] (default 9 seconds).
 *
 * If the desired tier changes again before the timer expires, the
 * pending switch is cancelled.
 */
class CommsTierSelector(
    private val hasValidatedInternet: StateFlow<Boolean>,
    private val roomJoined: StateFlow<Boolean>,
    private val loRaAvailable: StateFlow<Boolean>,
    private val scope: CoroutineScope,
    /** Milliseconds to wait before promoting to [CommsTier.FIRESTORE]. */
    internal val promoteDelayMs: Long = 7_000L,
    /** Milliseconds to wait before demoting to [CommsTier.LORA]. */
    internal val demoteDelayMs: Long = 9_000L,
) {

    /**
     * Starts at FIRESTORE, so if the inputs first call for LORA, the demotion still waits
     * demoteDelayMs (9 s by default) before taking effect.
     */
    internal val _activeTier = MutableStateFlow(CommsTier.FIRESTORE)

    /**
     * The tier the repository and UI should currently use.
     * Changes are debounced to avoid flapping.
     */
    val activeTier: StateFlow<CommsTier> = _activeTier.asStateFlow()

    /**
     * Derived from the three input flows; LoRa presence is ignored,
     * so the desired tier depends only on internet and room state.
     */
    private val desiredTier: Flow<CommsTier> = combine(
        hasValidatedInternet,
        roomJoined,
        loRaAvailable,
    ) { hasNet, joined, _ ->
        if (hasNet && joined) CommsTier.FIRESTORE else CommsTier.LORA
    }

    /**
     * Observe [desiredTier] and apply the change to [_activeTier].
     *
     * Uses [collectLatest] so that each new emission cancels the
     * previous in-flight delay.  The [delay] call therefore
     * represents "how long the conditions must remain stable
     * before the tier is confirmed".
     *
     * The delay duration depends on the **direction** of the
     * change:
     *  - **Promotion** (to [CommsTier.FIRESTORE]): [promoteDelayMs].
     *  - **Demotion** (to [CommsTier.LORA]): [demoteDelayMs].
     */
    fun start() {
        scope.launch {
            // Each new emission cancels a pending delay. Returning early when desired matches the
            // active tier also drops a pending switch: FIRESTORE→LORA→FIRESTORE within 9 s leaves
            // the tier unchanged.
            desiredTier.collectLatest { desired ->
                if (desired == _activeTier.value) return@collectLatest
                // Any desired tier other than FIRESTORE takes the demotion delay.
                val isPromotion = desired == CommsTier.FIRESTORE
                val debounceDelay = if (isPromotion) promoteDelayMs else demoteDelayMs
                // Cancellation by a newer emission ends here, so the assignment below runs only
                // after the inputs have held steady for the full delay.
                delay(debounceDelay)
                _activeTier.value = desired
            }
        }
    }
}
