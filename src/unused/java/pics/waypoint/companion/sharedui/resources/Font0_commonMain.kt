/*
 * Declares four Hanken Grotesk font resources and exposes them as properties on Res.font. Each is
 * a lazily created FontResource with a single item pointing at a TTF file under this package's
 * resource directory. The collector function copies all four into a caller-supplied map keyed by
 * font name, which is how the aggregate font map in the collectors file gets its entries.
 */
package pics.waypoint.companion.sharedui.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix for every font path here; it is the same directory Res prepends when reading bytes or
 * building URIs.
 */
private const val MD: String = "composeResources/pics.waypoint.companion.sharedui.resources/"

private val hankenGroteskBoldResource by lazy {
      // The id carries a font: prefix, which the collector's map keys leave out.
      FontResource(
  id = "font:hanken_grotesk_bold",
    items = setOf(
      ResourceItem(setOf(), "${MD}font/hanken_grotesk_bold.ttf", -1, -1),
    )
)
}

public val Res.font.hanken_grotesk_bold: FontResource
  get() = hankenGroteskBoldResource

private val hankenGroteskExtraboldResource by lazy {
      FontResource(
  id = "font:hanken_grotesk_extrabold",
    items = setOf(
      ResourceItem(setOf(), "${MD}font/hanken_grotesk_extrabold.ttf", -1, -1),
    )
)
}

public val Res.font.hanken_grotesk_extrabold: FontResource
  get() = hankenGroteskExtraboldResource

private val hankenGroteskMediumResource by lazy {
      FontResource(
  id = "font:hanken_grotesk_medium",
    items = setOf(
      ResourceItem(setOf(), "${MD}font/hanken_grotesk_medium.ttf", -1, -1),
    )
)
}

public val Res.font.hanken_grotesk_medium: FontResource
  get() = hankenGroteskMediumResource

private val hankenGroteskRegularResource by lazy {
      FontResource(
  id = "font:hanken_grotesk_regular",
    items = setOf(
      ResourceItem(setOf(), "${MD}font/hanken_grotesk_regular.ttf", -1, -1),
    )
)
}

public val Res.font.hanken_grotesk_regular: FontResource
  get() = hankenGroteskRegularResource

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Keys are bare font names without the font: prefix, so lookups in the aggregate map use names
  // like hanken_grotesk_bold.
  map.put("hanken_grotesk_bold", Res.font.hanken_grotesk_bold)
  map.put("hanken_grotesk_extrabold", Res.font.hanken_grotesk_extrabold)
  map.put("hanken_grotesk_medium", Res.font.hanken_grotesk_medium)
  map.put("hanken_grotesk_regular", Res.font.hanken_grotesk_regular)
}
