/*
 * Acts as the root for resource accessors: the empty nested objects serve as receivers for
 * per-kind extension properties, and both helpers prepend this package's composeResources
 * directory to a relative path before delegating to the Compose resources library.
 */
package pics.waypoint.companion.sharedui.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

internal object Res {
  public object array
  public object drawable
  public object font
  public object plurals
  public object string

  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/pics.waypoint.companion.sharedui.resources/" + path)

  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
      getResourceUri("composeResources/pics.waypoint.companion.sharedui.resources/" + path)
}
