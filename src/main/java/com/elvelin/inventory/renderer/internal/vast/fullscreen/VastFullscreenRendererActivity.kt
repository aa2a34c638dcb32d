/*
 * Shows a VAST ad session full screen by hosting a controller view from a view model built from
 * the session id passed in the launching intent. onCreate inflates the layout, applies insets and
 * orientation from the view model's settings, hands the close button to the view model and moves
 * the controller view into the layout. Back presses, close clicks, skip-dialog answers and
 * pause/resume go to the view model as Events. Three view model flows, collected only while
 * STARTED, drive close-button visibility, the skip dialog and finishing. closeButton and
 * mainControls must be assigned before applyInsets or any observer runs.
 */
package com.elvelin.inventory.renderer.internal.vast.fullscreen

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.elvelin.inventory.renderer.R
import com.elvelin.inventory.renderer.api.RenderingOrientation
import com.elvelin.inventory.renderer.internal.vast.fullscreen.VastFullScreenRendererViewModel.Event
import com.elvelin.inventory.renderer.utils.logger.RLog
import com.elvelin.inventory.renderer.utils.ui.applyCutoutMode
import com.elvelin.inventory.renderer.utils.ui.applySystemBarsInsets
import com.elvelin.inventory.renderer.utils.ui.removeFromParent
import com.elvelin.inventory.renderer.utils.ui.showSkipDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class VastFullscreenRendererActivity : ComponentActivity() {
    companion object {
        /**
         * Extra key written by launch and read back by the view model factory.
         */
        private const val AD_SESSION_ID = "ad_session_id"

        fun launch(
            parent: Activity,
            adSessionId: String,
        ) {
            val intent =
                Intent(
                    parent,
                    VastFullscreenRendererActivity::class.java,
                )
            intent.putExtra(AD_SESSION_ID, adSessionId)
            parent.startActivity(intent)
        }
    }

    /**
     * The factory runs on first access, which is applyInsets in onCreate. A missing extra gives a
     * null id, which is passed on unchanged.
     */
    private val viewModel by viewModels<VastFullScreenRendererViewModel> {
        val adSessionId = intent.getStringExtra(AD_SESSION_ID)
        viewModelFactory {
            initializer {
                VastFullScreenRendererViewModel(
                    adSessionId,
                )
            }
        }
    }

    /**
     * Kept so a repeated true emission doesn't open a second dialog while one is still showing.
     */
    private var skipDialog: AlertDialog? = null
    private lateinit var closeButton: AppCompatImageView
    private lateinit var mainControls: LinearLayout

    private fun applyInsets() {
        window?.applySystemBarsInsets(
            mainControls,
        )

        // Cutout mode is only applied when the settings ask to ignore the safe area.
        if (viewModel.settings.isIgnoreSafeArea) {
            window?.applyCutoutMode()
        }
    }

    private fun applyOrientation() {
        // A null target orientation leaves the requested orientation untouched. A failed request
        // is only logged, so the ad still shows in the current orientation.
        viewModel.settings.targetOrientation?.let {
            try {
                requestedOrientation =
                    when (it) {
                        RenderingOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        RenderingOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
            } catch (th: Throwable) {
                RLog.d(RLog.Tag.VAST, "Orientation request failure", th)
            }
        }
    }

    private fun attachControllerView() {
        val controllerView =
            viewModel.controllerContent ?: run {
                // finish() plus return only leave this method. onCreate still goes on to register
                // the back callback and the observers.
                RLog.d(RLog.Tag.VAST, "No controller content, ad session is gone. Finishing.")
                finish()
                return
            }
        // A View may have only one parent, so it is detached first; otherwise addView would throw.
        controllerView.removeFromParent()
        // Index 0 puts the ad content below the other children, keeping the close button and
        // controls drawn on top.
        findViewById<RelativeLayout>(R.id.view_layout).addView(
            controllerView,
            0,
        )
    }

    // Collects the flow only while the activity is at least STARTED.
    private fun <T> Flow<T>.collectWhileStarted(
        collector: FlowCollector<T>,
    ): Job {
        // repeatOnLifecycle cancels collection on stop and restarts it on the next start, so each
        // restart collects the flow again.
        return lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                this@collectWhileStarted.collect(collector)
            }
        }
    }

    private fun observeFinishActivity() {
        viewModel.finishActivity.collectWhileStarted { shouldClose ->
            if (shouldClose) {
                finish()
            }
        }
    }

    private fun observeIsCloseEnabled() {
        // Visibility follows every emission, but the click listener is only set when enabled.
        // bringToFront keeps the button above the controller view added at index 0.
        viewModel.isCloseEnabled.collectWhileStarted { isEnabled ->
            closeButton.visibility = if (isEnabled) View.VISIBLE else View.GONE
            if (isEnabled) {
                closeButton.bringToFront()
                closeButton.setOnClickListener {
                    viewModel.onEvent(
                        Event.OnCloseButtonClicked,
                    )
                }
            }
        }
    }

    private fun observeShowSkipDialog() {
        viewModel.showSkipDialog.collectWhileStarted { showDialog ->
            if (showDialog && (skipDialog == null || skipDialog?.isShowing == false)) {
                skipDialog =
                    showSkipDialog(
                        onConfirmed = {
                            viewModel.onEvent(Event.OnSkipConfirmed)
                        },
                        onCanceled = {
                            viewModel.onEvent(Event.OnSkipCanceled)
                        },
                    )
                viewModel.onEvent(Event.OnSkipDialogShown)
            }
        }
    }

    private fun sendCloseButtonToViewModel() {
        // Looks up the same view held in closeButton and gives it to the view model.
        val closeButton = findViewById<View>(R.id.navidad_close_button)
        viewModel.onCloseButtonLayout(closeButton)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Insets are recomputed because bars and cutouts change with the new configuration.
        applyInsets()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContentView(R.layout.navidad_view_layout)

        closeButton = findViewById(R.id.navidad_close_button)
        mainControls = findViewById(R.id.navidad_main_controls_layout)

        applyInsets()
        applyOrientation()

        sendCloseButtonToViewModel()
        attachControllerView()

        // This callback is always enabled, so back never finishes the activity by default; closing
        // only happens through finishActivity.
        onBackPressedDispatcher.addCallback {
            viewModel.onEvent(
                Event.OnBackPressed,
            )
        }

        observeIsCloseEnabled()
        observeShowSkipDialog()
        observeFinishActivity()
    }

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent?,
    ): Boolean {
        // The back key is also handled here and consumed by returning true, so it sends
        // OnBackPressed without reaching default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            viewModel.onEvent(
                Event.OnBackPressed,
            )
            return true
        }
        return super.onKeyDown(
            keyCode,
            event,
        )
    }

    override fun onPause() {
        super.onPause()
        // When the activity is finishing, no OnBackground is sent, so closing the ad is not
        // reported as going to the background.
        if (!isFinishing) {
            viewModel.onEvent(
                Event.OnBackground,
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Sent on every resume, including the first one after onCreate.
        viewModel.onEvent(
            Event.OnForeground,
        )
    }
}
