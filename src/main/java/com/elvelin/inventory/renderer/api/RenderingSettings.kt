package com.elvelin.inventory.renderer.api

/**
 * How a full-screen ad is shown: whether it draws into the display cutout, and the orientation
 * it asks for (null keeps the current one).
 */
data class RenderingSettings(
    val isIgnoreSafeArea: Boolean = false,
    val targetOrientation: RenderingOrientation? = null,
)
