/*
 * Renders the login screen's legal-page buttons, each opening an external page through the Compose
 * URI handler.
 */
package cz.dalvovan.mobile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler

internal const val MOBILE_HELP = "https://legal.example/api/mobile/"

@Composable
internal fun LoginLegalLinks() {
    val uri = LocalUriHandler.current
    // Each path is appended directly to MOBILE_HELP, so that constant must keep its trailing
    // slash.
    listOf("privacy" to "Ochrana osobních údajů", "terms" to "Podmínky používání", "delete-account" to "Zrušení účtu").forEach { (path,label)->
        TextButton(onClick={uri.openUri("$MOBILE_HELP$path")}) { Text(label) }
    }
}
