/*
 * Backs the full-screen VAST screen. It looks its session up by id, exposes the settings, content
 * view and close-enabled flow, and turns screen events into listener calls. The screen observes
 * showSkipDialog and finishActivity as requests. Closing or confirming a skip tells the listener,
 * removes the session from the registry and asks the screen to finish, while back only asks for
 * the skip dialog.
 */
package com.elvelin.inventory.renderer.internal.vast.fullscreen

import android.view.View
import androidx.core.view.doOnLayout
import androidx.lifecycle.ViewModel
import com.elvelin.inventory.renderer.api.RenderingSettings
import com.elvelin.inventory.renderer.internal.vast.VastAdSession
import com.elvelin.inventory.renderer.internal.vast.VastAdSessions
import com.elvelin.inventory.renderer.utils.logger.RLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf

internal class VastFullScreenRendererViewModel(
    private val adSessionId: String?,
) : ViewModel() {
    enum class Event {
        OnCloseButtonClicked,
        OnSkipConfirmed,
        OnSkipCanceled,
        OnSkipDialogShown,
        OnBackPressed,
        OnBackground,
        OnForeground,
    }

    // Null once the session is closed or skipped, or when none was registered under the id.
    private val session: VastAdSession?
        get() = adSessionId?.let { VastAdSessions[it] }

    /**
     * Read once at construction; with no session the defaults apply.
     */
    val settings: RenderingSettings = session?.settings ?: RenderingSettings()

    val controllerContent: View?
        get() = session?.contentView

    /**
     * Without a session the close button never becomes enabled.
     */
    val isCloseEnabled: Flow<Boolean> = session?.isCloseEnabled ?: flowOf(false)

    val showSkipDialog = MutableStateFlow(false)

    val finishActivity = MutableStateFlow(false)

    fun onCloseButtonLayout(view: View) {
        view.doOnLayout { session?.listener?.onCloseButtonLayout(it) }
    }

    fun onEvent(event: Event) {
        RLog.d(RLog.Tag.VAST, "Event $event, ad session $adSessionId")
        // One registry lookup, shared by every branch below.
        val session = session
        when (event) {
            Event.OnCloseButtonClicked -> end { session?.listener?.onClosed() }
            Event.OnSkipConfirmed -> end { session?.listener?.onSkipped() }
            // Back never ends the ad by itself; it only asks for the skip dialog.
            Event.OnBackPressed -> showSkipDialog.value = true
            Event.OnSkipDialogShown, Event.OnSkipCanceled -> showSkipDialog.value = false
            Event.OnBackground -> session?.listener?.onBackground()
            Event.OnForeground -> session?.listener?.onForeground()
        }
    }

    // Tells the listener how the ad ended, drops the session and closes the screen.
    private fun end(notify: () -> Unit) {
        // The listener runs before removal, so it hears the outcome while the session is still
        // registered.
        notify()
        adSessionId?.let(VastAdSessions::remove)
        finishActivity.value = true
    }
}
