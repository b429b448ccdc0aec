/*
 * Holds suspend callbacks for user administration: signup config, listing, patching and deleting
 * users, and fetching the caller's id. Each set method wraps the userId and one field in an
 * AdminUserPatch and returns the user list that patch yields.
 */
package pics.waypoint.companion.ui.admin

import pics.waypoint.companion.data.net.AdminConfigDto
import pics.waypoint.companion.data.net.AdminUserDto
import pics.waypoint.companion.data.net.AdminUserPatch

/** The user-admin callbacks. */
class AdminUserActions(
    val config: suspend () -> AdminConfigDto,
    val setSignupsOpen: suspend (Boolean) -> AdminConfigDto,
    val list: suspend () -> List<AdminUserDto>,
    val patch: suspend (AdminUserPatch) -> List<AdminUserDto>,
    val delete: suspend (userId: String) -> List<AdminUserDto>,
    val selfId: suspend () -> String,
) {
    // The roster screen's calls, each one patch of one field.
    suspend fun setConfig(open: Boolean): AdminConfigDto = setSignupsOpen(open)
    /**
     * Status goes through as a raw string, and nothing here checks its value.
     */
    suspend fun setStatus(userId: String, status: String) = patch(AdminUserPatch(userId = userId, status = status))
    suspend fun setAdmin(userId: String, set: Boolean) = patch(AdminUserPatch(userId = userId, isSuperAdmin = set))
    suspend fun setQuota(userId: String, bytes: Long) = patch(AdminUserPatch(userId = userId, quotaBytes = bytes))
}
