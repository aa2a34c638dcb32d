/*
 * Screen orientation a full-screen ad can request through its settings.
 */
package com.elvelin.inventory.renderer.api

enum class RenderingOrientation {
    LANDSCAPE,
    PORTRAIT,
}
