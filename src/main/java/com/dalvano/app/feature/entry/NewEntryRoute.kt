/*
 * Connects the new-entry screen to its view model. The first overload builds a factory from the
 * container and optional entry id, obtains the view model and delegates to the second. The second
 * collects UI state and turns one-shot effects into focus requests or the saved callback. It also
 * wraps actions so draft edits raise an unsaved-changes flag before reaching the view model, then
 * passes the flag, the focus request and the exit callbacks to the screen.
 */
package com.dalvano.app.feature.entry

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvano.app.di.AppContainer

@Composable
fun NewEntryRoute(
    appContainer: AppContainer,
    onBack: () -> Unit,
    onSaved: (String) -> Unit,
    entryId: String? = null,
    modifier: Modifier = Modifier,
    exitRequestId: Long? = null,
    onExitConfirmed: () -> Unit = onBack,
    onExitCancelled: () -> Unit = {}
) {
    // The factory is rebuilt only when the container or entry id changes, and viewModel() uses it
    // only when no matching view model is already stored.
    val factory = remember(appContainer, entryId) {
        NewEntryViewModelFactory(appContainer, entryId)
    }
    val viewModel: NewEntryViewModel = viewModel(factory = factory)

    NewEntryRoute(
        viewModel = viewModel,
        onBack = onBack,
        onSaved = onSaved,
        modifier = modifier,
        exitRequestId = exitRequestId,
        onExitConfirmed = onExitConfirmed,
        onExitCancelled = onExitCancelled
    )
}

@Composable
fun NewEntryRoute(
    viewModel: NewEntryViewModel,
    onBack: () -> Unit,
    onSaved: (String) -> Unit,
    modifier: Modifier = Modifier,
    exitRequestId: Long? = null,
    onExitConfirmed: () -> Unit = onBack,
    onExitCancelled: () -> Unit = {}
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    var focusSequence by remember { mutableLongStateOf(0L) }
    var focusRequest by remember { mutableStateOf<NewEntryFocusRequest?>(null) }
    // rememberSaveable keeps the flag across configuration changes. Nothing here resets it, so
    // after one draft-changing action it stays true.
    var hasUnsavedChanges by rememberSaveable { mutableStateOf(false) }

    LaunchedEffect(viewModel, onSaved) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is NewEntryEffect.FocusField -> {
                    // The rising sequence makes every request a new value, even when the same
                    // field is asked for twice in a row.
                    focusSequence++
                    focusRequest = NewEntryFocusRequest(
                        sequence = focusSequence,
                        field = effect.field
                    )
                }

                is NewEntryEffect.Saved -> onSaved(effect.entryId)
            }
        }
    }

    // Remembered per view model so the screen gets a stable callback that still updates the flag.
    val screenOnAction: (NewEntryAction) -> Unit = remember(viewModel) {
        { action: NewEntryAction ->
            if (action.changesDraft()) {
                hasUnsavedChanges = true
            }
            viewModel.onAction(action)
        }
    }

    NewEntryScreen(
        state = state,
        onAction = screenOnAction,
        onBack = onBack,
        modifier = modifier,
        focusRequest = focusRequest,
        hasUnsavedChanges = hasUnsavedChanges,
        exitRequestId = exitRequestId,
        onExitConfirmed = onExitConfirmed,
        onExitCancelled = onExitCancelled
    )
}

/**
 * Every action except Save, RetrySave and RetryLoad counts as an edit; a RetryLoad, for example,
 * leaves the flag false.
 */
private fun NewEntryAction.changesDraft(): Boolean {
    return this != NewEntryAction.Save &&
        this != NewEntryAction.RetrySave &&
        this != NewEntryAction.RetryLoad
}
