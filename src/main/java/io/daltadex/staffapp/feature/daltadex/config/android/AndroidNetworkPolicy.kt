/*
 * Gates model downloads on the active network being unmetered, as read from ConnectivityManager
 * capabilities.
 */
package io.daltadex.staffapp.feature.daltadex.config.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import io.daltadex.staffapp.feature.daltadex.config.NetworkPolicy

/** Reads connectivity to gate model downloads on an unmetered network. */
internal class AndroidNetworkPolicy(context: Context) : NetworkPolicy {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    override fun canDownloadModels(): Boolean {
        val cm = connectivity ?: return false
        val network = cm.activeNetwork
        // A missing connectivity service or no capabilities for the active network yields false,
        // so an unknown state blocks downloads.
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }
}
