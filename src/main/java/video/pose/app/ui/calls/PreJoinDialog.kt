/*
 * A Compose dialog collects a display name plus microphone and camera flags and passes them to
 * onJoin from either the Join button or the keyboard Go action. All local state is keyed on
 * request, so a new request resets the name, both toggles and the cached camera permission. A
 * single permission launcher owns the camera result: it updates camGranted and switches the camera
 * flag off on denial. Both the opening effect and the camera switch depend on that behaviour.
 */
package video.pose.app.ui.calls

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import video.pose.app.calls.CallDisplayName
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Pre-join dialog. Lets the user set a display name and pick mic/camera defaults before joining;
 * the camera permission is requested when the dialog opens and again when the camera toggle is
 * turned on without it. Cancel dismisses the dialog.
 */
@Composable
fun PreJoinDialog(
    request: PreJoinRequest,
    defaultName: String,
    onJoin: (name: String, micOn: Boolean, camOn: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on request, so edits survive recomposition for the same request. A change to
    // defaultName alone does not reset the field.
    var name by remember(request) { mutableStateOf(defaultName) }
    var micOn by remember(request) { mutableStateOf(true) }
    var camOn by remember(request) { mutableStateOf(true) }

    val context = LocalContext.current
    // Checked once, when this state is created for a request. After that it changes only through
    // the launcher callback below.
    var camGranted by remember(request) {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    // On denial, the camera switch flips back to off, so Join cannot report the camera as on
    // without permission. For example, if the user denies the prompt that appears on open, camOn
    // becomes false and Join sends camOn = false. A grant leaves camOn unchanged.
    val camAsk = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        camGranted = granted
        if (!granted) camOn = false
    }
    // Ask for the camera permission as soon as the dialog opens, unless it is already granted.
    LaunchedEffect(request) {
        // Runs once per request. When the permission is already granted, no prompt appears and the
        // camera stays on by default.
        if (!camGranted) camAsk.launch(Manifest.permission.CAMERA)
    }

    // onDismissRequest shares onDismiss with Cancel. Join only calls onJoin and does not dismiss
    // on its own. The name can be empty when sent, because the placeholder only displays
    // defaultName and never fills it in.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onJoin(name, micOn, camOn) }, modifier = Modifier.heightIn(min = 48.dp).testTag("preJoinJoin")) { Text(t("Join", "加入")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp)) { Text(t("Cancel", "取消")) }
        },
        title = { Text(request.channelName ?: t("Call", "通话")) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Display name, capped by CallDisplayName.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = CallDisplayName.cap(it) },
                    modifier = Modifier.fillMaxWidth().testTag("preJoinName"),
                    label = { Text(t("Name", "名字")) },
                    placeholder = { Text(defaultName, color = Pose.textDisabled) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { onJoin(name, micOn, camOn) }),
                )
                // Mic / camera presets.
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the label take the free width, which pushes the switch to
                    // the end of the row.
                    Text(t("Microphone", "麦克风"), color = Pose.textPrimary, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    // The microphone flag has no permission handling here and is passed to onJoin
                    // as set.
                    Switch(checked = micOn, onCheckedChange = { micOn = it }, modifier = Modifier.testTag("preJoinMic"))
                }
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(t("Camera", "摄像头"), color = Pose.textPrimary, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    // camOn is set to true before the prompt, so the switch shows on while the
                    // prompt is open, and a denial turns it back off. Turning the camera off never
                    // prompts.
                    Switch(checked = camOn, onCheckedChange = { on ->
                        camOn = on
                        if (on && !camGranted) camAsk.launch(Manifest.permission.CAMERA)
                    }, modifier = Modifier.testTag("preJoinCam"))
                }
            }
        },
    )
}
