/*
 * Tracks whether the device has at least one network with validated internet access and exposes
 * the result as a boolean state flow. start registers a single system network callback. That
 * callback adds networks to, or removes them from, a shared set, and the flag is recomputed from
 * whether the set is empty. stop unregisters the callback and clears the set, but the flag keeps
 * its last value until start is called again.
 */
package com.wellanix.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidConnectivityObserver(private val context: Context) : ConnectivityObserver {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val _hasValidatedInternet = MutableStateFlow(false)
    override val hasValidatedInternet: StateFlow<Boolean> = _hasValidatedInternet.asStateFlow()

    private var callback: ConnectivityManager.NetworkCallback? = null

    /** Networks that currently satisfy the request; the flag stays true while any remains. */
    private val validatedNetworks = mutableSetOf<Network>()

    override fun start() {
        // Repeated start calls do nothing, so at most one callback is registered at a time.
        if (callback != null) return
        // Requiring both INTERNET and VALIDATED means onAvailable fires only for networks the
        // system has confirmed can reach the internet.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                validatedNetworks += network
                _hasValidatedInternet.value = true
            }

            override fun onLost(network: Network) {
                validatedNetworks -= network
                // Recomputing from the set keeps the flag true when, for example, Wi-Fi is lost
                // while mobile data is still validated.
                _hasValidatedInternet.value = validatedNetworks.isNotEmpty()
            }

            // A network that loses validation without disconnecting is dropped from the set, and
            // it is added back when validation returns.
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    validatedNetworks += network
                } else {
                    validatedNetworks -= network
                }
                _hasValidatedInternet.value = validatedNetworks.isNotEmpty()
            }
        }
        connectivityManager.registerNetworkCallback(request, callback!!)
    }

    override fun stop() {
        // Any exception from unregistering is swallowed, so stop can be called even when nothing
        // is registered.
        callback?.let { runCatching { connectivityManager.unregisterNetworkCallback(it) } }
        callback = null
        validatedNetworks.clear()
    }
}
