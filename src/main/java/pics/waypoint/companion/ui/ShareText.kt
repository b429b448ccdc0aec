package pics.waypoint.companion.ui

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.os.PersistableBundle

/** Puts [text] on the clipboard under [label], marked sensitive so the system keeps it out of previews. */
fun copySensitiveText(label: String, text: String) {
    val context = AppContextHolder.context ?: return
    val clip = ClipData.newPlainText(label, text)
    clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip)
}

/** Opens the system share sheet for [text]; [subject] goes to apps that take one, such as mail. */
fun shareSystemText(text: String, subject: String) {
    val context = AppContextHolder.context ?: return
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text)
        .putExtra(Intent.EXTRA_SUBJECT, subject)
    // The application context has no task of its own, so the chooser starts in a new one.
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
