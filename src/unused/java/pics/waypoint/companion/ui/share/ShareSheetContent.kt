package pics.waypoint.companion.ui.share

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.net.CreateShareResponse
import pics.waypoint.companion.data.net.ShareDto
import pics.waypoint.companion.data.net.VacationDto

// Column content of the share sheet; forwards the captured state to shareSheetContent
class ShareSheetContent(
    private val requestMode: Boolean,
    private val vacation: VacationDto,
    private val shareList: List<ShareDto>,
    private val isLoading: Boolean,
    private val scope: CoroutineScope,
    private val actions: ShareActions,
    private val label: MutableState<String>,
    private val shareScope: MutableState<String>,
    private val expiry: MutableState<String>,
    private val usePin: MutableState<Boolean>,
    private val pin: MutableState<String>,
    private val email: MutableState<String>,
    private val creating: MutableState<Boolean>,
    private val created: MutableState<CreateShareResponse?>,
    private val emailConfirm: MutableState<String>,
    private val loadingList: MutableState<Boolean>,
    private val shares: MutableState<List<ShareDto>>,
    private val listErr: MutableState<String?>,
    private val createErr: MutableState<String?>,
 ) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * columnScope, composer and changed are the receiver and flags supplied by Compose; they
     * are passed last, after the captured state, in the order shareSheetContent expects. shareList
     * and isLoading are plain values fixed at construction, while the MutableState holders stay
     * live.
     */
    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        changed: Int
    ) = shareSheetContent(
        requestMode,
        vacation,
        shareList,
        isLoading,
        scope,
        actions,
        label,
        shareScope,
        expiry,
        usePin,
        pin,
        email,
        creating,
        created,
        emailConfirm,
        loadingList,
        shares,
        listErr,
        createErr,
        columnScope,
        composer,
        changed,
    )
}
