/*
 * Five accent choices; the color mapping's when must cover each.
 */
package com.dalvano.app.core.designsystem.theme

enum class SyncPointAccent {
    Violet,
    Blue,
    Rose,
    Teal,
    Amber,
}
