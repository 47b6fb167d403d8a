package com.dalvano.app.navigation

import org.junit.Assert.assertEquals
import org.junit.Test

class SyncPointDestinationTest {
    // Plain JVM, so this class is loaded fresh: reaching a tab object first must still give four tabs.
    @Test
    fun topLevelHoldsTheFourTabsWhenATabIsReachedFirst() {
        val home = SyncPointDestination.Home
        assertEquals(listOf(home, SyncPointDestination.Timeline, SyncPointDestination.Stats, SyncPointDestination.More), SyncPointDestination.topLevel)
    }
}
