/*
 * Shows one in-app message at a time as a Material 3 dialog driven by file-level state flows.
 * openDialog stores a message and raises the visible flag, and SMDialog collects both flows and
 * draws the dialog only while the flag is true and a message is present. A button click passes the
 * button and message to ButtonFactory.onButtonClick with the current context, then hideDialog
 * clears both flows, which is also what a dismiss request does. Because the state lives at file
 * level, every SMDialog in the composition shows the same single message.
 */
package com.melvarel.sdk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ShapeDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Use StateFlow to manage the dialog state
private val _showDialog = MutableStateFlow(false)    // Set the initial value to false
/**
 * Holds the message to show; null means there is nothing to render even if the flag is true.
 */
private val _message = MutableStateFlow<InternalInAppMessage?>(null)
/**
 * Read-only views, so writes go only through openDialog and hideDialog.
 */
private val showDialog: StateFlow<Boolean> = _showDialog.asStateFlow()
private val message: StateFlow<InternalInAppMessage?> = _message.asStateFlow()

/**
 * Calling this while a dialog is open replaces the shown message in place. The flag is set before
 * the message, but SMDialog checks both, so the short gap renders nothing.
 */
fun openDialog(message: InternalInAppMessage) {
    _showDialog.value = true
    _message.value = message
}

/**
 * Resets both flows; used for dismissal and after every button click.
 */
fun hideDialog() {
    _showDialog.value = false
    _message.value = null
}

@Composable
fun SMDialog(
    modifier: Modifier = Modifier,
    shape: Shape = ShapeDefaults.ExtraLarge,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    titleContentColor: Color = MaterialTheme.colorScheme.onSurface,
    textContentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    buttonContentColor: Color = MaterialTheme.colorScheme.primary,
    buttonContainerColor: Color = MaterialTheme.colorScheme.surface,
    buttonShape: Shape = ShapeDefaults.Medium,
    tonalElevation: Dp = DialogDefaultTonalElevation,
    properties: DialogProperties = DialogProperties()
) {
    // Each collected value triggers recomposition when its flow changes.
    val showDialog by showDialog.collectAsState()
    val message by message.collectAsState()
    // The context is read here because the click lambdas run outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    if (showDialog && message != null) {
        // Back press or an outside tap calls onDismissRequest, subject to the given
        // DialogProperties.
        androidx.compose.ui.window.Dialog(
            onDismissRequest = { hideDialog() },
            properties = properties
        ) {
            // The width is kept between 280 dp and 560 dp, applied after the caller's modifier.
            Box(
                modifier = modifier.sizeIn(minWidth = DialogMinWidth, maxWidth = DialogMaxWidth)
            ) {
                Surface(
                    shape = shape,
                    color = containerColor,
                    tonalElevation = tonalElevation,
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The !! is needed because a delegated property gets no smart cast, and
                        // the check above keeps the value non-null for this composition.
                        Text(
                            text = message!!.title,
                            modifier = Modifier.padding(bottom = 16.dp),
                            color = titleContentColor,
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        Text(
                            text = message!!.body,
                            modifier = Modifier.padding(bottom = 24.dp),
                            color = textContentColor,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Fall back to a single "OK" button when the message has none
                        var buttons = message!!.buttons
                        if (buttons == null || buttons.isEmpty()) {
                            buttons = arrayOf(SMNotificationButton())
                            buttons[0].action = SMLinkAction.simple
                            buttons[0].id = "#"
                            buttons[0].label = "OK"
                        }
                        // End alignment puts the buttons on the right, although the column aligns
                        // its children to the start.
                        Box(modifier = Modifier.align(Alignment.End)) {
                            // Buttons that do not fit the dialog width wrap onto further rows,
                            // still aligned to the end.
                            FlowRow(
                                horizontalArrangement = Arrangement.End
                            ) {
                                // A new ButtonFactory is made per click, and the dialog closes
                                // only after onButtonClick returns.
                                buttons.forEach { button ->
                                    TextButton(
                                        onClick = {
                                            val buttonFactory =
                                                ButtonFactory()
                                            buttonFactory.onButtonClick(
                                                context,
                                                button,
                                                message!!
                                            )
                                            hideDialog()
                                        },
                                        modifier = Modifier.padding(8.dp),
                                        shape = buttonShape,
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = buttonContainerColor,
                                            contentColor = buttonContentColor
                                        )
                                    ) {
                                        Text(
                                            text = button.label,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * These are the default elevation and width bounds used by SMDialog.
 */
private val DialogDefaultTonalElevation = 6.dp
private val DialogMinWidth = 280.dp
private val DialogMaxWidth = 560.dp
