/*
 * Robolectric tests that drive the full-screen VAST activity end to end. Each test registers a
 * session whose listener records every callback in heard and launches the screen through the same
 * intent the launcher sends. It then checks views, finishing, the recorded calls and whether the
 * session left the registry. The main looper is idled after each action so posted work and flow
 * collection run before the assertions.
 */
package com.elvelin.inventory.renderer.internal.vast.fullscreen

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.elvelin.inventory.renderer.R
import com.elvelin.inventory.renderer.api.RenderingOrientation
import com.elvelin.inventory.renderer.api.RenderingSettings
import com.elvelin.inventory.renderer.internal.vast.VastAdSession
import com.elvelin.inventory.renderer.internal.vast.VastAdSessions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VastFullscreenRendererActivityTest {
    /**
     * Listener calls in the order they arrive; each test gets a fresh list.
     */
    private val heard = mutableListOf<String>()

    /**
     * Landscape is set so the launched activity's requested orientation can be checked.
     */
    private val session =
        VastAdSession(
            View(RuntimeEnvironment.getApplication()),
            RenderingSettings(targetOrientation = RenderingOrientation.LANDSCAPE),
            object : VastAdSession.Listener {
                override fun onCloseButtonLayout(closeButton: View) {
                    heard += "close button laid out"
                }

                override fun onBackground() {
                    heard += "background"
                }

                override fun onForeground() {
                    heard += "foreground"
                }

                override fun onClosed() {
                    heard += "closed"
                }

                override fun onSkipped() {
                    heard += "skipped"
                }
            },
        )

    // Starts the screen as the SDK does: launch() from the app's activity, then the intent it sent.
    private fun launch(adSessionId: String): ActivityController<VastFullscreenRendererActivity> {
        val parent = Robolectric.buildActivity(Activity::class.java).setup().get()
        VastFullscreenRendererActivity.launch(parent, adSessionId)
        // The intent that launch() started from the parent, carrying the session id.
        val intent = shadowOf(parent).nextStartedActivity
        // setup() drives create, start and resume, which is why each recorded list begins with
        // foreground.
        return Robolectric.buildActivity(VastFullscreenRendererActivity::class.java, intent).setup()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun pressBackAndGetDialog(activity: VastFullscreenRendererActivity): AlertDialog {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // The dialog that back opened, taken as the most recent one Robolectric recorded.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        return dialog
    }

    @Test
    fun showsTheSessionAndClosesOnTheCloseButton() {
        val id = VastAdSessions.register(session)
        val activity = launch(id).get()
        val closeButton = activity.findViewById<View>(R.id.navidad_close_button)
        assertSame(session.contentView, activity.findViewById<ViewGroup>(R.id.view_layout).getChildAt(0))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // Gone until the session enables closing.
        assertEquals(View.GONE, closeButton.visibility)

        session.isCloseEnabled.value = true
        idle()
        assertEquals(View.VISIBLE, closeButton.visibility)
        closeButton.performClick()
        idle()
        assertTrue(activity.isFinishing)
        // Foreground comes from resume, the layout entry appears only after the button turned
        // visible, and closed comes from the click.
        assertEquals(listOf("foreground", "close button laid out", "closed"), heard)
        // Ending the ad removes the session from the registry.
        assertNull(VastAdSessions[id])
    }

    @Test
    fun backAsksToSkipAndOnlyConfirmingEndsTheAd() {
        val id = VastAdSessions.register(session)
        val activity = launch(id).get()

        // Cancel hides the dialog but leaves the screen open, and the listener records nothing for
        // it.
        pressBackAndGetDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(activity.isFinishing)

        pressBackAndGetDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        // There is no closed and no close-button entry: skipping reports only skipped, and the
        // button was never enabled here.
        assertEquals(listOf("foreground", "skipped"), heard)
        assertNull(VastAdSessions[id])
    }

    @Test
    fun unknownSessionFinishesAtOnce() {
        // No session is registered under this id, so the screen finishes straight away.
        assertTrue(launch("unknown").get().isFinishing)
    }

    @Test
    fun pauseAndResumeReachTheListener() {
        val controller = launch(VastAdSessions.register(session))
        // Drops the foreground entry left by setup.
        heard.clear()
        controller.pause().resume()
        assertEquals(listOf("background", "foreground"), heard)
    }
}
