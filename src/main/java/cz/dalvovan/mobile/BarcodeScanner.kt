/*
 * Shows a dialog that reads a product barcode with the back camera and passes its text to the
 * caller. BarcodeScannerDialog asks for the camera permission and, once it is granted, hosts
 * CameraBarcodeReader. The reader sends CameraX analysis frames, on one background thread, to an
 * ML Kit barcode scanner. The first non-blank trimmed code is passed to scanned, and then close is
 * called. The disposal step and the listeners share two atomic flags, so each run of the effect
 * delivers at most one code and binds nothing after the reader leaves the composition.
 */
package cz.dalvovan.mobile

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@Composable
fun BarcodeScannerDialog(close: () -> Unit, scanned: (String) -> Unit) {
    val context = LocalContext.current
    // Seeded from the current grant, so a user who already allowed the camera is not asked again;
    // remember keeps the value across recompositions.
    var allowed by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // Kept apart from allowed because there are three states. With neither flag set the request is
    // pending and a spinner shows. With allowed set the camera shows. With denied set the
    // explanation and a retry button show.
    var denied by remember { mutableStateOf(false) }
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        allowed = granted
        denied = !granted
    }
    // Keyed on Unit, so the request launches once when the dialog first enters composition and not
    // on each recomposition; later requests go through the confirm button.
    LaunchedEffect(Unit) {
        if (!allowed) permission.launch(Manifest.permission.CAMERA)
    }

    // Dismissing outside the dialog and pressing the close button both call close; the dialog does
    // not track its own visibility.
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Načíst kód zboží") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                when {
                    allowed -> {
                        Surface(
                            Modifier
                                .fillMaxWidth()
                                .height(330.dp),
                            shape = MaterialTheme.shapes.medium,
                            color = Color.Black,
                            border = BorderStroke(1.dp, Line),
                        ) {
                            // Composed only while allowed is true, so the camera never starts
                            // without the permission; leaving this branch disposes the reader and
                            // releases the camera.
                            CameraBarcodeReader(
                                onBarcode = { raw ->
                                    scanned(raw)
                                    close()
                                },
                            )
                        }
                        Text(
                            "Namiřte fotoaparát na čárový nebo QR kód.",
                            color = Muted,
                            fontSize = 13.sp,
                        )
                    }
                    denied -> Text(
                        "Bez povolení fotoaparátu nelze kód načíst. Povolení můžete změnit v nastavení telefonu.",
                        color = Color(0xFFAC332E),
                    )
                    else -> Box(
                        Modifier
                            .fillMaxWidth()
                            .height(180.dp),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator() }
                }
                // Shown in every state, below the camera, the denial text or the spinner.
                Text(
                    "Pokladní USB nebo Bluetooth skener funguje také: v pokladně stačí načíst kód a skener odešle položku automaticky.",
                    color = Muted,
                    fontSize = 12.sp,
                )
            }
        },
        confirmButton = {
            if (denied) {
                // The result comes back through the same launcher callback, so a grant here
                // replaces the denial text with the camera view.
                TextButton(onClick = { permission.launch(Manifest.permission.CAMERA) }) {
                    Text("Znovu povolit")
                }
            }
        },
        dismissButton = { TextButton(onClick = close) { Text("Zavřít") } },
    )
}

@Composable
private fun CameraBarcodeReader(onBarcode: (String) -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Set when the camera or the code reader cannot start, e.g. on a device without a camera.
    var failed by remember { mutableStateOf(false) }
    // Created once and returned by the AndroidView factory, so the surface provider bound in the
    // effect belongs to the view that is on screen.
    val preview = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            // COMPATIBLE makes PreviewView render through a TextureView, which is drawn like
            // ordinary view content inside the clipped, bordered surface.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    // Keyed on the lifecycle owner: if the owner changes, the old camera binding, scanner and
    // thread are released and a fresh setup binds to the new owner.
    DisposableEffect(owner) {
        // A single thread runs the analyzer, so frames are handled one after another; it is shut
        // down on every exit path.
        val executor = Executors.newSingleThreadExecutor()
        // Only these formats are recognised; codes of other types in view produce no result.
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_EAN_13,
                Barcode.FORMAT_EAN_8,
                Barcode.FORMAT_UPC_A,
                Barcode.FORMAT_UPC_E,
                Barcode.FORMAT_CODE_128,
                Barcode.FORMAT_CODE_39,
                Barcode.FORMAT_ITF,
                Barcode.FORMAT_QR_CODE,
            )
            .build()
        // Both throw at once when ML Kit or CameraX is not set up in the app; that shows the error too.
        val scanner = runCatching { BarcodeScanning.getClient(options) }.getOrNull()
        val providerFuture = runCatching { ProcessCameraProvider.getInstance(context) }.getOrNull()
        // On either failure the pieces already created are released and an empty dispose is
        // returned, since nothing else needs cleanup.
        if (scanner == null || providerFuture == null) {
            failed = true
            scanner?.close(); executor.shutdownNow()
            return@DisposableEffect onDispose { }
        }
        // Held only so onDispose can unbind it; it stays null if disposal comes before the
        // provider is ready.
        var provider: ProcessCameraProvider? = null
        // done: a code was already delivered or the reader disposed; busy: a frame is being processed
        val done = AtomicBoolean(false)
        val busy = AtomicBoolean(false)

        providerFuture.addListener({
            // A provider that arrives after disposal binds nothing, so the camera is not left open.
            if (done.get()) return@addListener
            // Any failure in getting or binding the camera shows the error text instead of the
            // preview.
            runCatching {
                // get does not block here because the listener runs only after the future
                // completes; a failed future throws and ends in onFailure.
                val cameraProvider = providerFuture.get()
                provider = cameraProvider
                val previewUseCase = Preview.Builder().build().also {
                    it.setSurfaceProvider(preview.surfaceProvider)
                }
                // KEEP_ONLY_LATEST drops frames that arrive while the previous one is still open,
                // so recognition works on a recent image rather than a backlog.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(executor) { frame ->
                    val media = frame.image
                    // The frame is closed at once and skipped when it has no image, when a code
                    // was already taken, or when another frame is still in ML Kit; closing it lets
                    // CameraX deliver the next one.
                    if (media == null || done.get() || !busy.compareAndSet(false, true)) {
                        frame.close()
                        return@setAnalyzer
                    }
                    scanner.process(
                        InputImage.fromMediaImage(media, frame.imageInfo.rotationDegrees),
                    ).addOnSuccessListener { codes ->
                        val raw = codes.firstNotNullOfOrNull { code ->
                            code.rawValue?.trim()?.takeIf { it.isNotBlank() }
                        }
                        // raw is the first code whose trimmed value is not blank; for example,
                        // values null, "  " and " 123 " give "123". compareAndSet lets only one
                        // result through, and none after onDispose has set done.
                        if (raw != null && done.compareAndSet(false, true)) {
                            onBarcode(raw)
                        }
                    }.addOnCompleteListener {
                        // Runs after success and failure alike, so a failed recognition still
                        // clears busy, and the frame is closed only once ML Kit has finished with
                        // its image.
                        busy.set(false)
                        frame.close()
                    }
                }
                // Clears earlier bindings on the process-wide provider, then binds preview and
                // analysis on the back camera to owner's lifecycle.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    owner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    previewUseCase,
                    analysis,
                )
            }.onFailure { failed = true }
        }, ContextCompat.getMainExecutor(context))

        onDispose {
            // Set first so a recognition result or a provider arriving after disposal does not call
            // onBarcode or bind the camera.
            done.set(true)
            // Releases the camera first, then stops the scanner; shutdownNow interrupts any
            // analyzer task still running on the thread.
            provider?.unbindAll()
            scanner.close()
            executor.shutdownNow()
        }
    }
    // When failed is set, a message replaces the preview; the PreviewView stays remembered but is
    // no longer shown.
    if (failed) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Fotoaparát se nepodařilo spustit.", color = Color.White) }
    else AndroidView(factory = { preview }, modifier = Modifier.fillMaxSize())
}
