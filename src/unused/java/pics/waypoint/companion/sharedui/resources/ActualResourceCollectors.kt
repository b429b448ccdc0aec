/*
 * Exposes lazily built name-to-resource maps for each resource kind as extension properties on
 * Res. The drawable, string, string-array and plural maps start empty and stay so, while the font
 * map is filled on first access by the font collector, so it holds the four Hanken Grotesk entries
 * keyed by font name.
 */
package pics.waypoint.companion.sharedui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Built once on first read, then shared; the declared read-only Map type offers callers no way to
 * add entries.
 */
private val allDrawableResourcesMap: Map<String, DrawableResource> by lazy {
    mutableMapOf()
}

@Suppress("UNCHECKED_CAST")
val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesMap

private val allStringResourcesMap: Map<String, StringResource> by lazy {
    mutableMapOf()
}

@Suppress("UNCHECKED_CAST")
val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesMap

private val allStringArrayResourcesMap: Map<String, StringArrayResource> by lazy {
    mutableMapOf()
}

@Suppress("UNCHECKED_CAST")
val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesMap

private val allPluralStringResourcesMap: Map<String, PluralStringResource> by lazy {
    mutableMapOf()
}

@Suppress("UNCHECKED_CAST")
val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesMap

/**
 * The opt-in is required because the collector it calls is marked InternalResourceApi.
 */
@OptIn(InternalResourceApi::class)
private val allFontResourcesMap: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().also {
        _collectCommonMainFont0Resources(it)
    }
}

@Suppress("UNCHECKED_CAST")
val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesMap
