/*
 * Writes validated PDF bytes into a cache subfolder, first deleting files older than a day. It
 * then offers them through a chooser as a FileProvider URI with read permission granted.
 */
package cz.dalvovan.mobile

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

object DocumentShare {
    fun open(context: Context, number: String, pdf: ByteArray, recipient: String? = null) {
        // Throws IllegalArgumentException unless the bytes start with the PDF signature.
        require(pdf.size >= 5 && pdf.copyOfRange(0, 5).contentEquals("%PDF-".toByteArray(Charsets.US_ASCII)))
        val directory = File(context.cacheDir, "shared-documents").apply { mkdirs() }
        // Remove shared documents older than one day
        directory.listFiles()
            ?.filter { it.isFile && System.currentTimeMillis() - it.lastModified() > 86_400_000L }
            ?.forEach(File::delete)
        // For example, "FV 15/7" becomes "FV-15-7", and a number with no allowed characters
        // becomes "doklad".
        val safeName = number.replace(Regex("[^A-Za-z0-9._-]+"), "-")
            .trim('-')
            .ifBlank { "doklad" }
        val file = File(directory, "$safeName.pdf")
        // The same number overwrites the earlier file.
        file.outputStream().use { it.write(pdf) }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Doklad $number")
            putExtra(
                Intent.EXTRA_TEXT,
                "Dobrý den,\nv příloze zasíláme doklad $number.\n\nDoklad byl vystaven v systému VERLO.",
            )
            // Only a non-blank recipient is added, and it also switches the chooser title to the
            // e-mail wording.
            if (!recipient.isNullOrBlank()) putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the chooser.
        context.startActivity(
            Intent.createChooser(intent, if (recipient.isNullOrBlank()) "Sdílet doklad" else "Poslat doklad e-mailem")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
