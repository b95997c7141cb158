/*
 * Renders the sign-in form and passes the entered email, password and chosen unlock mode to the
 * caller through the login callback. The caller controls only busy and error: busy disables every
 * input and swaps the button label for a spinner, and error shows a banner. All other state lives
 * in remembered local variables: the field texts, the password visibility, the unlock choice and
 * whether the reset dialog is open. The submit lambda is shared by the button, the soft-keyboard
 * Go action and the hardware Enter handler. The window size picks the layout. A wide window shows
 * the brand pane beside the form, a narrow one stacks the brand above it, and compact mode shrinks
 * spacing and the brand when the keyboard is open or the height is short.
 */
package cz.dalvovan.mobile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Colours shared by the fields, chips, brand and backdrop of this screen, so one change restyles
 * them all.
 */
private val LoginText = Color(0xFFF4F7FB)
private val LoginMuted = Color(0xFFB4C3D1)
private val LoginBlue = Color(0xFF39A5FF)

/**
 * The login callback receives the trimmed email, the untrimmed password and the unlock mode. The
 * mode is null when no chip is selected, otherwise "biometric" or "pin". The error string is shown
 * verbatim in the banner.
 */
@Composable
internal fun LoginScreen(
    busy: Boolean,
    error: String?,
    login: (String, String, String?) -> Unit,
) {
    // These are plain remember values, so they survive recomposition but not leaving the
    // composition. The parent keeps no copy of the typed text.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    // Holds at most one mode key at a time, because each chip click either clears it or replaces
    // it.
    var unlock by remember { mutableStateOf<String?>(null) }
    // While true, the reset dialog is composed above the form.
    var showReset by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    // Reads the keyboard's bottom inset in pixels during composition, so the screen recomposes
    // when the keyboard opens or closes and compact follows it.
    val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // The password field is cleared before the credentials are handed on.
    val submit = {
        val submittedPassword = password
        password = ""
        login(
            email.trim(),
            submittedPassword,
            unlock
        )
    }

    // Every path out of the dialog clears showReset. The confirm button clears it first and then
    // opens the reset page through the platform URI handler, so the dialog is gone when the user
    // returns.
    if (showReset) {
        AlertDialog(
            onDismissRequest = { showReset = false },
            title = { Text("Nové nebo zapomenuté heslo") },
            text = { Text("Obnovu hesla lze bezpečně provést na stránce DALVOVAN. Po změně se v aplikaci přihlaste novým heslem.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showReset = false
                        uriHandler.openUri("https://provider.example/api/mobile/reset-password")
                    }
                ) { Text("Pokračovat") }
            },
            dismissButton = {
                TextButton(onClick = { showReset = false }) { Text("Zrušit") }
            }
        )
    }

    // The constraints seen inside this box are the space left after system bars, cutouts and the
    // keyboard are padded away. That remaining size is what wide and compact are measured against.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Navy)
            .safeDrawingPadding()
            .imePadding()
    ) {
        // For example, a 800dp-wide tablet gets two panes, while a 400dp-wide phone gets the
        // single stacked column.
        val wide = maxWidth >= 760.dp
        // For example, a 360x640dp window is compact even with no keyboard, and a 412x900dp window
        // becomes compact only while the keyboard is up.
        val compact = keyboardVisible || maxHeight < 680.dp
        // Drawn first so it sits behind the Row and fills the whole padded area.
        LoginBackdrop(Modifier.fillMaxSize())
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // In the wide layout the brand takes 46% of the width and the form box 54%. In the
            // narrow layout the form box is the only weighted child, so it takes the full row
            // width.
            if (wide) {
                LoginBrand(
                    Modifier
                        .weight(.46f)
                        .fillMaxHeight(),
                    wide,
                    compact
                )
            }
            // Centres the form vertically beside the brand pane when wide. When narrow it pins the
            // form to the top so the stacked brand starts at the top edge.
            Box(
                Modifier
                    .weight(.54f)
                    .fillMaxHeight(),
                contentAlignment = if (wide) Alignment.Center else Alignment.TopCenter
            ) {
                // The column scrolls, so the whole form stays reachable when compact mode or the
                // keyboard leaves little height. widthIn caps its width at 460dp or 620dp, and
                // fillMaxWidth then fills up to that cap.
                Column(
                    Modifier
                        .widthIn(max = if (wide) 460.dp else 620.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // In the narrow layout the brand sits inside the scrolling column, so it
                    // scrolls away together with the form.
                    if (!wide) {
                        LoginBrand(Modifier.fillMaxWidth(), wide, compact)
                    }
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = if (wide) 32.dp else 24.dp,
                                vertical = if (compact) 18.dp else 24.dp
                            ),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The greeting appears only in the wide layout, where the brand pane is
                        // beside the form rather than above it.
                        if (wide) {
                            Text(
                                "Vítejte zpátky",
                                fontSize = 28.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = LoginText
                            )
                            Text("Přihlaste se svým účtem DALVOVAN.", color = LoginMuted, fontSize = 14.sp)
                            Spacer(Modifier.height(6.dp))
                        }
                        // The Username content type lets autofill services offer saved accounts.
                        // Next moves focus to the password. Whitespace the user types is kept here
                        // and trimmed only at submit.
                        LoginField("Přihlašovací e-mail") {
                            OutlinedTextField(
                                value = email,
                                onValueChange = { email = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("email-input")
                                    .semantics {
                                        contentDescription = "Přihlašovací e-mail"
                                        contentType = ContentType.Username
                                    },
                                placeholder = { Text("uzivatel@email.cz", color = LoginMuted) },
                                singleLine = true,
                                enabled = !busy,
                                shape = RoundedCornerShape(10.dp),
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Email,
                                    imeAction = ImeAction.Next,
                                    autoCorrectEnabled = false
                                ),
                                colors = loginFieldColors()
                            )
                        }
                        // The soft-keyboard Go action uses the same guard as the button: not busy
                        // and both fields non-blank. Submitting clears this field through the
                        // submit lambda, so a failed attempt needs the password retyped.
                        LoginField("Heslo") {
                            OutlinedTextField(
                                value = password,
                                onValueChange = { password = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("password-input")
                                    .onPreviewKeyEvent {
                                        // Keys other than Enter and NumPadEnter return false, so
                                        // normal typing reaches the field.
                                        if (it.key != Key.Enter && it.key != Key.NumPadEnter) return@onPreviewKeyEvent false
                                        // Submits only on KeyDown, so one press fires once instead
                                        // of on both down and up. Auto-repeat KeyDowns then see
                                        // the password already cleared by submit, which makes it
                                        // blank and fails the guard. Shift+Enter is swallowed
                                        // without submitting.
                                        if (it.type == KeyEventType.KeyDown &&
                                            !busy &&
                                            !it.isShiftPressed &&
                                            email.isNotBlank() &&
                                            password.isNotBlank()
                                        ) submit()
                                        // Every Enter event is consumed, even KeyUp and even when
                                        // the guard fails, so Enter never reaches the single-line
                                        // field's own handling.
                                        true
                                    }
                                    .semantics {
                                        contentDescription = "Heslo"
                                        contentType = ContentType.Password
                                    },
                                singleLine = true,
                                enabled = !busy,
                                shape = RoundedCornerShape(10.dp),
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Password,
                                    imeAction = ImeAction.Go
                                ),
                                keyboardActions = KeyboardActions(onGo = {
                                    if (!busy && email.isNotBlank() && password.isNotBlank()) submit()
                                }),
                                trailingIcon = {
                                    IconButton(
                                        onClick = { passwordVisible = !passwordVisible },
                                        modifier = Modifier
                                            .testTag("toggle-password")
                                            .semantics {
                                                // The description names the action the button will
                                                // perform, so it flips together with
                                                // passwordVisible.
                                                contentDescription =
                                                    if (passwordVisible) {
                                                        "Skrýt heslo"
                                                    } else {
                                                        "Zobrazit heslo"
                                                    }
                                            }
                                    ) {
                                        // The icon has no description of its own because the
                                        // surrounding IconButton's semantics already describe the
                                        // action.
                                        Icon(
                                            if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                            contentDescription = null,
                                            tint = LoginBlue
                                        )
                                    }
                                },
                                visualTransformation =
                                    if (passwordVisible) {
                                        // Shows the password as typed while the visibility toggle
                                        // is on.
                                        VisualTransformation.None
                                    } else {
                                        // Masks every character on display only. The password
                                        // state still holds the real text that submit sends.
                                        PasswordVisualTransformation()
                                    },
                                colors = loginFieldColors()
                            )
                        }
                        // Heading for the chip row below, which picks how the app unlocks on the
                        // next launch.
                        Text(
                            "Při dalším přihlášení:",
                            Modifier.padding(top = 4.dp),
                            color = LoginText,
                            fontSize = 13.sp
                        )
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Each pair is a mode key and its label. The key is what login
                            // receives, and it also forms the test tags "unlock-biometric" and
                            // "unlock-pin". Clicking the selected chip sets unlock back to null,
                            // and clicking the other chip switches to it.
                            listOf(
                                "biometric" to "Biometrika",
                                "pin" to "PIN telefonu"
                            ).forEach { (mode, label) ->
                                val selected = unlock == mode
                                // Both chips use weight 1f, so they split the row equally. Labels
                                // may wrap to two lines, and the 44dp minimum height keeps chips
                                // with one-line and two-line labels tappable.
                                FilterChip(
                                    selected = selected,
                                    onClick = { unlock = if (unlock == mode) null else mode },
                                    label = {
                                        Text(
                                            label,
                                            maxLines = 2,
                                            softWrap = true,
                                            textAlign = TextAlign.Center,
                                            lineHeight = 16.sp,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    },
                                    modifier = Modifier
                                        .weight(1f)
                                        .heightIn(min = 44.dp)
                                        .testTag("unlock-$mode"),
                                    enabled = !busy,
                                    leadingIcon = {
                                        Icon(
                                            if (mode == "biometric") Icons.Filled.Fingerprint else Icons.Filled.Dialpad,
                                            null,
                                            Modifier.size(18.dp),
                                            tint = if (unlock == mode) LoginBlue else LoginMuted
                                        )
                                    },
                                    trailingIcon = if (selected) {
                                        { Icon(Icons.Filled.Check, null, Modifier.size(18.dp)) }
                                    } else null,
                                    colors = FilterChipDefaults.filterChipColors(
                                        containerColor = Color.Transparent,
                                        labelColor = LoginText,
                                        selectedContainerColor = Color(0xFF183F5A),
                                        selectedLabelColor = Color(0xFF71CBFF)
                                    ),
                                    border = FilterChipDefaults.filterChipBorder(
                                        enabled = true,
                                        selected = selected,
                                        borderColor = Color(0xFF526174),
                                        selectedBorderColor = LoginBlue
                                    )
                                )
                            }
                        }
                        // This explanation appears only while an unlock mode is chosen and
                        // disappears again when the chip is deselected.
                        if (unlock != null) {
                            Text(
                                "Po prvním přihlášení se DALVOVAN příště odemkne zvoleným zabezpečením telefonu.",
                                color = LoginMuted,
                                fontSize = 11.sp
                            )
                        }
                        // The banner stays visible for as long as the caller passes a non-null
                        // error. Typing does not clear it.
                        if (error != null) {
                            Surface(
                                Modifier
                                    .fillMaxWidth()
                                    .testTag("login-error"),
                                shape = MaterialTheme.shapes.small,
                                color = Color(0xFF4A252B)
                            ) {
                                Row(
                                    Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        Icons.Filled.Lock,
                                        null,
                                        Modifier.size(18.dp),
                                        Color(0xFFFF9B9B)
                                    )
                                    Spacer(Modifier.width(10.dp))
                                    Text(error, color = Color(0xFFFF9B9B), fontSize = 13.sp)
                                }
                            }
                        }
                        // This is the same guard as Enter and Go. For example, an email of "   "
                        // counts as blank and disables the button. A password such as " abc " is
                        // enabled and passed untrimmed.
                        val canSubmit = !busy && email.isNotBlank() && password.isNotBlank()
                        Button(
                            onClick = submit,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(54.dp),
                            enabled = canSubmit,
                            shape = MaterialTheme.shapes.small,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Blue,
                                contentColor = Color.White,
                                disabledContainerColor = Color(0xFF286D91),
                                disabledContentColor = Color.White
                            )
                        ) {
                            // While busy the button is also disabled through canSubmit, so the
                            // spinner is drawn over the disabled container colour.
                            if (busy) {
                                CircularProgressIndicator(
                                    Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                    color = Color.White
                                )
                            } else {
                                Icon(Icons.AutoMirrored.Filled.Login, null)
                                Spacer(Modifier.width(10.dp))
                                Text("Přihlásit se")
                            }
                        }
                        // Opens the confirmation dialog instead of the browser, so leaving the app
                        // always takes an extra confirmation.
                        TextButton(
                            onClick = { showReset = true },
                            modifier = Modifier
                                .align(Alignment.End)
                        ) {
                            Text(
                                "Nové nebo zapomenuté heslo?",
                                color = LoginText,
                                fontSize = 12.sp
                            )
                        }
                        // Registration is only described here. This screen offers no action for
                        // it.
                        Text(
                            "Ještě nemáte účet DALVOVAN?\nRegistraci provedete na provider.example",
                            color = LoginMuted,
                            fontSize = 12.sp
                        )
                        LoginLegalLinks()
                        Text(
                            "Po přihlášení se načtou údaje firmy. Vystavený doklad potvrdí DALVOVAN a přidělí mu stejné číslo jako ve webové verzi.",
                            color = LoginMuted,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Stacks a text label 7dp above whatever field is passed in. Both form fields use it for the same
 * spacing and colour.
 */
@Composable
private fun LoginField(label: String, content: @Composable () -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(label, color = LoginText, fontSize = 14.sp)
        content()
    }
}

/**
 * Shared by both text fields. The translucent container is slightly stronger when focused (alpha
 * 0.16) than when unfocused (0.12), so the tinted backdrop shows through.
 */
@Composable
private fun loginFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = LoginText,
    unfocusedTextColor = LoginText,
    focusedBorderColor = LoginBlue,
    unfocusedBorderColor = Color(0xFF526174),
    focusedContainerColor = Color(0xFFB4C8DC).copy(alpha = .16f),
    unfocusedContainerColor = Color(0xFFB4C8DC).copy(alpha = .12f),
    cursorColor = LoginBlue
)

/**
 * Draws the logo and taglines in one of three sizes. The full wide pane shows everything. Narrow
 * but not compact shows the big logo and headline. Narrow and compact shows only the small logo.
 * For example, a phone with the keyboard open shows just a 128x44dp logo.
 */
@Composable
private fun LoginBrand(modifier: Modifier, wide: Boolean, compact: Boolean) {
    Column(
        modifier = modifier
            .testTag("login-brand")
            .padding(
                horizontal = if (wide) 40.dp else 24.dp,
                vertical = if (wide) 40.dp else if (compact) 18.dp else 28.dp
            ),
        verticalArrangement = if (wide) Arrangement.SpaceBetween else {
            // Only used when narrow. In the wide pane, SpaceBetween instead pushes the logo to the
            // top and the footer line to the bottom of the full-height column.
            Arrangement.spacedBy(if (compact) 12.dp else 28.dp)
        },
        horizontalAlignment = Alignment.Start
    ) {
        Image(
            painterResource(R.drawable.dalvovan_logo),
            contentDescription = "DALVOVAN",
            modifier = Modifier
                .width(if (wide || !compact) 172.dp else 128.dp)
                .height(if (wide || !compact) 60.dp else 44.dp)
        )
        // The wide pane always shows the headline. A narrow layout shows it only when not compact,
        // which keeps vertical space for the fields when height is short.
        if (wide || !compact) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "PRO VAŠE KAŽDODENNÍ PODNIKÁNÍ",
                    color = Color(0xFF47A6F9),
                    fontSize = if (wide) 11.sp else 10.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    "Všechno podstatné.",
                    color = Color.White,
                    fontSize = if (wide) 34.sp else 29.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = if (wide) 40.sp else 34.sp
                )
                Text(
                    "Jednoduše.",
                    color = LoginBlue,
                    fontSize = if (wide) 38.sp else 31.sp,
                    fontWeight = FontWeight.Bold
                )
                // The descriptive paragraph appears only in the side pane, which has room for it.
                if (wide) {
                    Text(
                        "Faktury, účtenky a přehled o penězích.\nV telefonu i na pokladně.",
                        Modifier.padding(top = 10.dp),
                        color = Color(0xFFB7C6D4),
                        lineHeight = 25.sp
                    )
                }
            }
        }
        // This footer is the last child, so SpaceBetween anchors it to the bottom of the wide
        // pane.
        if (wide) {
            Text(
                "DALVOVAN · Méně papírování. Více podnikání.",
                color = Color(0xFFB7C6D4),
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Fills the canvas with a gradient, then draws two translucent polygons over its lower part. Every
 * point is a fraction of the canvas size, so the shapes scale with the window. For example, on a
 * 400x800 canvas the first polygon starts at (440, 344), beyond the right edge.
 */
@Composable
internal fun LoginBackdrop(modifier: Modifier) = Canvas(modifier) {
    // linearGradient with only colours runs from the top-left corner to the bottom-right corner of
    // the drawing area.
    drawRect(
        Brush.linearGradient(
            listOf(Navy, Color(0xFF182A3C))
        )
    )
    // A quadrilateral band from the right edge down to the bottom-left area. Its corner at 1.06
    // height reaches below the canvas.
    drawPath(
        Path().apply {
            moveTo(size.width * 1.10f, size.height * 0.43f)
            lineTo(size.width * 0.13f, size.height * 0.79f)
            lineTo(size.width * 0.39f, size.height * 1.06f)
            lineTo(size.width * 1.10f, size.height * 0.81f)
            close()
        },
        Color(0xFF284C6B).copy(alpha = .31f)
    )
    // A triangle hugging the bottom edge. Its right and bottom points sit just past the canvas so
    // it meets both edges with no visible corner inside.
    drawPath(
        Path().apply {
            moveTo(size.width * 1.05f, size.height * 0.78f)
            lineTo(size.width * 0.04f, size.height * 1.04f)
            lineTo(size.width * 1.05f, size.height * 1.04f)
            close()
        },
        Color(0xFF2B5375).copy(alpha = .24f)
    )
}
