/*
 * Shows a full-screen placeholder for a paid analysis: a header with the given title and back
 * action, then a fixed message from string resources, padded by the theme's large spacing.
 */
package com.dalvano.app.feature.analysislab

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.dalvano.app.R
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.ui.ChildScreenHeader

@Composable
internal fun DeferredPaidAnalysisScreen(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ChildScreenHeader(title = title, onBack = onBack)
        // The message gets a fresh Modifier rather than the caller's, which only the column
        // receives; its padding is read from LocalSyncPointDimensions during composition.
        Text(
            text = stringResource(R.string.paid_analysis_deferred),
            modifier = Modifier.padding(LocalSyncPointDimensions.current.spacing.lg),
        )
    }
}
