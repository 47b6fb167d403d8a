/*
 * Renders a profile-name editor whose content comes entirely from a ProfileUiState and three
 * callbacks passed in by the caller. Apart from the scroll position, it keeps no state of its own.
 * Each keystroke goes out through onNameChanged, and the caller must hand back an updated
 * nameInput for the text to change. While isSaving is true, the field and the save button are both
 * disabled and the button label switches. A non-null error swaps the supporting text and puts the
 * field into its error look. The available width picks the horizontal padding from shared
 * dimension tokens.
 */
package com.dalvano.app.feature.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.dalvano.app.R
import com.dalvano.app.core.designsystem.component.PrimaryGradientButton
import com.dalvano.app.core.designsystem.component.SyncPointCard
import com.dalvano.app.core.designsystem.theme.LocalSyncPointDimensions
import com.dalvano.app.core.designsystem.theme.SyncPointAccent
import com.dalvano.app.core.designsystem.theme.SyncPointColors
import com.dalvano.app.core.designsystem.theme.SyncPointTextStyles

/** Screen for editing and saving the profile name. */
@Composable
fun ProfileScreen(
    state: ProfileUiState,
    onNameChanged: (String) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Dimensions are read from a composition local, so breakpoints, paddings, spacing and sizes
    // all follow whichever theme provider wraps this screen.
    val dimensions = LocalSyncPointDimensions.current
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Branches are tested top to bottom, and a width that passes the first check never reaches
        // the second. Because the comparisons use >=, a width exactly equal to a breakpoint takes
        // that breakpoint's padding rather than the one below it.
        val horizontalPadding = when {
            maxWidth >= dimensions.expandedBreakpoint -> dimensions.expandedScreenPadding
            maxWidth >= dimensions.compactBreakpoint -> dimensions.mediumScreenPadding
            else -> dimensions.compactScreenPadding
        }

        // TopCenter places the width-capped column in the middle horizontally. On a screen wider
        // than editorMaxWidth, this leaves equal empty margins on both sides.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // Modifier order matters here. widthIn followed by fillMaxWidth caps the column at
            // editorMaxWidth, and the horizontal padding is taken from inside that cap. Padding
            // sits after verticalScroll, so it scrolls along with the content.
            Column(
                modifier = Modifier
                    .widthIn(max = dimensions.editorMaxWidth)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = horizontalPadding, vertical = dimensions.spacing.lg),
                verticalArrangement = Arrangement.spacedBy(dimensions.spacing.xl),
            ) {
                // onBack is forwarded as is, so leaving the screen is entirely up to the caller.
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                        contentDescription = stringResource(R.string.common_back),
                    )
                }

                // A null contentDescription marks this image as decorative. ContentScale.Fit keeps
                // its aspect ratio inside the box formed by the full width and homeOrbSize.
                Image(
                    painter = painterResource(id = R.drawable.syncpoint_cosmic_swirl),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(dimensions.homeOrbSize),
                    contentScale = ContentScale.Fit,
                )

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(dimensions.spacing.sm),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Heading semantics let screen-reader users jump straight to this title.
                    Text(
                        text = stringResource(R.string.profile_title),
                        style = SyncPointTextStyles.screenTitle,
                        color = SyncPointColors.textPrimary,
                        modifier = Modifier.semantics { heading() },
                    )
                    Text(
                        text = stringResource(R.string.profile_body),
                        style = SyncPointTextStyles.supportingBody,
                        color = SyncPointColors.textSecondary,
                    )
                }

                SyncPointCard(
                    modifier = Modifier.fillMaxWidth(),
                    accent = SyncPointAccent.Teal,
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(dimensions.spacing.lg),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The field is fully controlled and always shows state.nameInput. If
                        // onNameChanged does not lead to a new state with the edited text, typing
                        // appears to do nothing.
                        OutlinedTextField(
                            value = state.nameInput,
                            onValueChange = onNameChanged,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(text = stringResource(R.string.profile_name_label)) },
                            supportingText = {
                                Text(
                                    text = if (state.error != null) {
                                        // The error's content is never displayed here. Any
                                        // non-null error shows the same generic save-error string,
                                        // and isError uses the same null check to colour the
                                        // border.
                                        stringResource(R.string.profile_save_error)
                                    } else {
                                        stringResource(R.string.profile_name_supporting)
                                    },
                                )
                            },
                            enabled = !state.isSaving,
                            isError = state.error != null,
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = SyncPointColors.textPrimary,
                                unfocusedTextColor = SyncPointColors.textPrimary,
                                focusedBorderColor = SyncPointColors.functionalTeal,
                                unfocusedBorderColor = SyncPointColors.outline,
                                cursorColor = SyncPointColors.functionalTeal,
                                focusedLabelColor = SyncPointColors.functionalTeal,
                                errorBorderColor = SyncPointColors.error,
                            ),
                        )
                        // The enabled flag follows isSaving, just as the text field's does, so
                        // this button cannot start another save while one is running. Because
                        // onSave takes no arguments, the caller must save the name it already
                        // holds in its own state.
                        PrimaryGradientButton(
                            text = if (state.isSaving) {
                                stringResource(R.string.profile_saving)
                            } else {
                                stringResource(R.string.profile_save)
                            },
                            onClick = onSave,
                            enabled = !state.isSaving,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
}
