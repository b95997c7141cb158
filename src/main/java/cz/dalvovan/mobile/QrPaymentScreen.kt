/*
 * Renders a full-screen payment QR code for a stored document with its amount, number and payee
 * account, plus a separate summary of a company profile. QrPaymentScreen parses the document
 * payload into a Form once per record id, builds the QR data and matrix, and turns the matrix into
 * a bitmap that Code draws while Details shows the text and buttons. While the screen is shown,
 * the window is kept on at full brightness, and both settings are reverted when it leaves
 * composition. Sharing, closing and back navigation all go to the caller's callbacks.
 */
package cz.dalvovan.mobile

import android.graphics.Bitmap
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CompanySummary(profile: CompanyProfile) {
    Text("Údaje firmy", color = Navy, fontSize = 18.sp)
    Text(profile.legal, Modifier.padding(top = 12.dp))
    // The second identifier and its separator are appended only when it is not blank, giving
    // either "IČO x" or "IČO x · y".
    Text("IČO ${profile.ico}" + if (profile.dic.isBlank()) "" else " · ${profile.dic}", fontSize = 13.sp)
    Text(profile.address, fontSize = 13.sp)
    Text(if (profile.payer) "Plátce DPH · výchozí sazba ${profile.defaultVatRate} %" else "Neplátce DPH", fontSize = 13.sp)
    Text("Splatnost faktur ${profile.dueDays} dní", fontSize = 13.sp)
    // The account line is omitted entirely for a blank bank value.
    if (profile.bank.isNotBlank()) Text("Účet ${profile.bank}", fontSize = 13.sp)
    Text(if (profile.demo) "Lokální ukázková firma. Po připojení se údaje převezmou z ELTARu automaticky." else "Převzato z ELTARu. Údaje firmy a DPH upravujte ve webovém ELTARu.", Modifier.padding(top = 12.dp), color = Color.Gray, fontSize = 12.sp)
}

/** Full-screen QR payment surface. */
@Composable
fun QrPaymentScreen(record: LocalDocument, pos: Boolean, busy: Boolean = false, share: () -> Unit = {}, status: String? = null, statusError: Boolean = false, close: () -> Unit) {
    // All three remembers are keyed on record.id, so a recomposition with the same id reuses the
    // parsed form, QR data and bitmap.
    val form = remember(record.id) { Form.parse(record.payload) }
    // A failure to build the QR data is kept as a failed Result instead of throwing, so Code later
    // gets null and shows the error text.
    val qr = remember(record.id) { runCatching { PaymentQr.data(record) } }
    // Pixels are filled row by row: index i maps to column i % width and row i / width, so with
    // width 25, i = 27 reads module (2, 1). Set modules get the first colour and the rest the
    // second.
    val bitmap = remember(record.id) { qr.map { data -> PaymentQr.matrix(data).let { m -> val px = IntArray(m.width * m.height); for (i in px.indices) px[i] = if (m[i % m.width, i / m.width]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt(); Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888).asImageBitmap() } } }
    val activity = LocalActivity.current
    // Keep the screen on at full brightness while the code is shown; restore on dispose.
    DisposableEffect(activity) {
        // If there is no window, the flag test compares null with 0 and yields true, so the
        // keep-on flag is never cleared on dispose.
        val window = activity?.window; val original = window?.attributes?.screenBrightness ; val wasKeptOn = window?.attributes?.flags?.and(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); window?.attributes = window?.attributes?.apply { screenBrightness = 1f }
        // The keep-on flag is cleared only if it was not already set before, and brightness is
        // written back only when an original value was read.
        onDispose { if (!wasKeptOn) window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); original?.let { window?.attributes?.let { attrs -> attrs.screenBrightness = it; window.attributes = attrs } } }
    }
    BackHandler(onBack = close)
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.White).safeDrawingPadding().testTag("qr-screen")) {
        // Equal width and height counts as portrait.
        val landscape = maxWidth > maxHeight
        if (landscape) Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            // In landscape, code and details share the width equally; in portrait only the code is
            // weighted, so it fills whatever height the details leave.
            Code(bitmap.getOrNull(), Modifier.weight(1f).fillMaxHeight())
            Details(record, form, busy, share, status, close, statusError, pos, Modifier.weight(1f).fillMaxHeight())
        } else Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            Code(bitmap.getOrNull(), Modifier.weight(1f).fillMaxWidth())
            Details(record, form, busy, share, status, close, statusError, pos, Modifier.fillMaxWidth())
        }
    }
}

@Composable private fun Code(bitmap: ImageBitmap?, modifier: Modifier) {
    Box(modifier.padding(12.dp), contentAlignment = Alignment.Center) {
        if (bitmap != null) Image(bitmap = bitmap, contentDescription = "QR kód pro načtení zákazníkem", modifier = Modifier.fillMaxSize().aspectRatio(1f).testTag("payment-qr"))
        else Text("QR kód se nepodařilo zobrazit. Doklad je uložený v zařízení.", color = MaterialTheme.colorScheme.error)
    }
}

/**
 * Callers pass the arguments by position, so close must stay before statusError and pos last
 * before the modifier.
 */
@Composable private fun Details(record: LocalDocument, form: Form, busy: Boolean, share: () -> Unit, status: String?, close: () -> Unit, statusError: Boolean, pos: Boolean, modifier: Modifier) {
    Column(modifier.padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("QR platba", color = Navy, fontSize = 22.sp)
        Text(Money.display(record.total), Modifier.padding(vertical = 12.dp), color = Navy, fontSize = 34.sp)
        Text(record.number, color = Color.Gray, fontSize = 12.sp)
        if (form.demoCompany) {
            Text("Ukázkový QR kód", Modifier.padding(top = 12.dp), color = Blue)
            Text("Slouží k vyzkoušení načtení. Neobsahuje příkaz k platbě.", fontSize = 13.sp)
        } else {
            Text("Načtěte kód v bankovní aplikaci.", Modifier.padding(top = 12.dp))
            // The account text is read from the company snapshot stored with the form, not from
            // the current profile.
            Text(CompanyProfile.parse(form.companySnapshot).bank, fontSize = 13.sp)
        }
        Text("Přijetí peněz aplikace neověřuje u banky.", Modifier.padding(top = 12.dp), color = Color.Gray, fontSize = 12.sp)
        // The share button is hidden for the demo company and disabled while busy, when its label
        // switches to the PDF-preparation text.
        if (!form.demoCompany) OutlinedButton(onClick = share, Modifier.fillMaxWidth().padding(top = 18.dp).height(48.dp), enabled = !busy, shape = MaterialTheme.shapes.small) { Text(if (busy) "Připravuji PDF…" else "Sdílet PDF") }
        status?.let { Text(it, Modifier.padding(top = 10.dp), color = if (statusError) MaterialTheme.colorScheme.error else Teal, fontSize = 12.sp) }
        // The larger top gap makes up for the missing share button in demo mode; the label depends
        // on whether this is a point-of-sale flow.
        Button(close, Modifier.fillMaxWidth().padding(top = if (form.demoCompany) 22.dp else 10.dp).height(52.dp).testTag("qr-close"), enabled = !busy, shape = MaterialTheme.shapes.small) { Text(if (pos) "Další prodej" else "Hotovo") }
    }
}
