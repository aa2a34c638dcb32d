/*
 * Small window, view and dialog helpers for the full-screen renderer: system-bar padding, drawing
 * into the display cutout, detaching a view from its parent, and the skip confirmation dialog.
 */
package com.elvelin.inventory.renderer.utils.ui

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.elvelin.inventory.renderer.R

// Pads the view by the system bars' insets, and again each time the insets change.
internal fun Window.applySystemBarsInsets(view: View) {
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        // Returned unconsumed, so child views still receive the same insets.
        insets
    }
    // Asks for an insets pass now, so the padding applies without waiting for the next change.
    ViewCompat.requestApplyInsets(view)
}

// Lets the window draw into the display cutout along the short edges.
internal fun Window.applyCutoutMode() {
    // Cutout modes exist from Android P; on older versions the window is left unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Assigned back, not only mutated, so the window applies the new parameters.
        attributes =
            attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
    }
}

internal fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

// Dismissing the dialog by back or a touch outside counts as a cancel.
internal fun Activity.showSkipDialog(
    onConfirmed: () -> Unit,
    onCanceled: () -> Unit,
): AlertDialog {
    return AlertDialog.Builder(this)
        .setTitle(R.string.navidad_skip_dialog_title)
        .setPositiveButton(R.string.navidad_skip_dialog_confirm) { _, _ -> onConfirmed() }
        .setNegativeButton(R.string.navidad_skip_dialog_cancel) { _, _ -> onCanceled() }
        .setOnCancelListener { onCanceled() }
        .show()
}
