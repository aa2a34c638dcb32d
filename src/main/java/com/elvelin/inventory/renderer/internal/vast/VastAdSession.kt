/*
 * Carries a running VAST ad from the player to the full-screen screen by a string id. The player
 * registers a session, the screen looks it up by that id, and the session is dropped when the ad
 * ends.
 */
package com.elvelin.inventory.renderer.internal.vast

import android.view.View
import com.elvelin.inventory.renderer.api.RenderingSettings
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * What the VAST player hands the full-screen screen: the ad's content view, how to show it, whether
 * the close button may show yet (the player sets it while the ad plays), and the listener that
 * hears what the user does.
 */
internal class VastAdSession(
    val contentView: View,
    val settings: RenderingSettings,
    val listener: Listener,
) {
    val isCloseEnabled = MutableStateFlow(false)

    interface Listener {
        // The close button once it is laid out, e.g. for viewability measurement.
        fun onCloseButtonLayout(closeButton: View)

        fun onBackground()

        fun onForeground()

        fun onClosed()

        fun onSkipped()
    }
}

// The sessions that a screen may show, by id, until the ad is closed or skipped.
internal object VastAdSessions {
    private val sessions = ConcurrentHashMap<String, VastAdSession>()

    fun register(session: VastAdSession): String {
        // A fresh random id per call, so registering one session twice yields two ids.
        val id = UUID.randomUUID().toString()
        sessions[id] = session
        return id
    }

    /**
     * Null for an id never registered or already removed.
     */
    operator fun get(id: String): VastAdSession? = sessions[id]

    fun remove(id: String) {
        sessions.remove(id)
    }
}
