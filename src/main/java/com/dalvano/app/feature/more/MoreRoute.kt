/*
 * Connects the More screen to app-wide dependencies and system document pickers. It builds
 * MoreViewModel through a factory and collects the profile name, the view model's state and the
 * saved deep scan reports as lifecycle-aware state. Export and import clicks first call
 * onPickerRequested and open a picker only when it returns true. Picker results are wrapped in
 * DocumentUri and handed back to the view model. Confirming or cancelling an import goes straight
 * to the view model.
 */
package com.dalvano.app.feature.more

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvano.app.data.archive.DocumentUri
import com.dalvano.app.di.AppContainer

@Composable
fun MoreRoute(
    appContainer: AppContainer,
    onProfile: () -> Unit,
    onStats: () -> Unit,
    onMyEntries: () -> Unit,
    onPatterns: () -> Unit,
    onPurchasesReports: () -> Unit,
    onSettings: () -> Unit,
    onHelp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val entryArchiveManager = appContainer.entryArchiveManager
    // Keyed on the archive manager so the factory is built again only when the container supplies
    // a different manager; viewModel() uses the factory only when no instance exists yet.
    val viewModelFactory = remember(entryArchiveManager) {
        MoreViewModelFactory(
            archiveManager = entryArchiveManager,
        )
    }
    val viewModel: MoreViewModel = viewModel(factory = viewModelFactory)
    // Starts as null so the screen draws before the repository emits, so the screen must handle a
    // missing name.
    val displayName by appContainer.profileRepository.displayName
        .collectAsStateWithLifecycle(initialValue = null)
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val deepScanRepository = appContainer.deepScanRepository
    // Remembered so observeReports is not called on every recomposition, which would hand back a
    // new flow and restart collection.
    val reports = remember(deepScanRepository) {
        appContainer.deepScanRepository.observeReports()
    }
    val savedReports by reports
        .collectAsStateWithLifecycle(initialValue = emptyList())

    // A cancelled picker gives a null uri, which reaches the view model as null.
    val exportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json"),
        onResult = { uri ->
            viewModel.onExportDocumentSelected(uri?.let { DocumentUri(it.toString()) })
        },
    )
    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            viewModel.onImportDocumentSelected(uri?.let { DocumentUri(it.toString()) })
        },
    )

    MoreScreen(
        displayName = displayName,
        onProfile = onProfile,
        onStats = onStats,
        onMyEntries = onMyEntries,
        onPatterns = onPatterns,
        onPurchasesReports = onPurchasesReports,
        onSettings = onSettings,
        onHelp = onHelp,
        modifier = modifier,
        state = uiState,
        onExportEntries = {
            if (viewModel.onPickerRequested()) {
                // The suggested name fills in the create-document dialog's default file name.
                exportLauncher.launch(viewModel.suggestedExportFileName())
            }
        },
        onImportEntries = {
            if (viewModel.onPickerRequested()) {
                // Both JSON MIME types are offered so files labelled either way can be picked.
                importLauncher.launch(arrayOf("application/json", "text/json"))
            }
        },
        onConfirmImport = viewModel::confirmImport,
        onCancelImport = viewModel::cancelImport,
        false,
        hasSavedReports = savedReports.isNotEmpty(),
    )
}
