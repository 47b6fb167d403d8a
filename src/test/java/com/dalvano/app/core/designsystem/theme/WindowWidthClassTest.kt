/*
 * Checks that windowWidthClass sorts a width in dp into Compact, Medium or Expanded using the
 * default SyncPointDimensions, and that screenPaddingFor gives each class its padding.
 */
package com.dalvano.app.core.designsystem.theme

import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Test

class WindowWidthClassTest {
    @Test
    fun breakpointsPickTheClassAndItsPadding() {
        val dimensions = SyncPointDimensions()
        // Widths sit just below and exactly on each breakpoint: 599.9 stays Compact, 600 starts
        // Medium, 839.9 stays Medium and 840 starts Expanded.
        val classAndPadding = listOf(599.9.dp, 600.dp, 839.9.dp, 840.dp).map { width ->
            windowWidthClass(dimensions, width).let { it to screenPaddingFor(dimensions, it) }
        }
        assertEquals(
            listOf(
                SyncPointWindowWidthClass.Compact to 16.dp,
                SyncPointWindowWidthClass.Medium to 24.dp,
                SyncPointWindowWidthClass.Medium to 24.dp,
                SyncPointWindowWidthClass.Expanded to 32.dp,
            ),
            classAndPadding,
        )
    }
}
