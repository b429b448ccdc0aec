/*
 * Three sheet anchor positions; MapUiState.sheet holds one, starting at Peek.
 */
package pics.waypoint.companion.ui.browse.map

enum class SheetAnchor { Peek, Half, Full }
