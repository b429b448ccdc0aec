package pics.waypoint.companion.ui.admin

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.AdminUserDto

/** Selects the given user as the one being managed. */
internal class ManageUserClick(
  private val user: AdminUserDto,
  private val manageState: MutableState<AdminUserDto?>,
) : () -> Unit {
  override fun invoke() {
    // Stores this exact object; later list updates do not change it here.
    manageState.value = user
  }
}
