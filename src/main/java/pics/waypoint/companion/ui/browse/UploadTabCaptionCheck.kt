package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.db.UploadDao
import pics.waypoint.companion.data.net.CaptionQuotaDto
import pics.waypoint.companion.di.AppContainer

// Ask for caption confirmation only when the quota says captions will run;
// otherwise (including when the quota request fails) upload directly.
suspend fun checkCaptionThenUpload(container: AppContainer, toUpload: List<PickItem>, captionConfirm: MutableState<Pair<List<PickItem>, CaptionQuotaDto>?>, scope: CoroutineScope, selected: SnapshotStateList<Long>, uploads: UploadDao, slug: String, uploadBatch: MutableState<List<Long>?>, phase: MutableState<UploadPhase>) {
    // getOrNull turns a failed quota request into null, which falls through to a direct upload.
    val quota = container.repository.captionQuota().getOrNull()
    // Comparing with true treats a null quota and a false willCaption alike.
    if (quota?.willCaption == true) {
        // Setting this state only asks for confirmation; nothing uploads until that is answered
        // elsewhere.
        captionConfirm.value = toUpload to quota
    } else {
        // Nothing is shown to the user here; selected items go straight into startUpload.
        startUpload(scope, container, selected, uploads, slug, uploadBatch, phase, toUpload)
    }
}
