package pics.waypoint.companion.ui.members

/** A selectable member role: key, label and a short description. */
private data class RoleChoice(val key: String, val label: String, val blurb: String)
