/*
 * Renders one cover-picker grid cell by drawing the item at the given index as a square, rounded,
 * cropped thumbnail over the surface-variant colour. Tapping the cell passes that photo's id, with
 * the captured scope, saving state, callbacks and vacation, to coverPickerChoose. The composable
 * body is kept in a lambda field. invoke forwards the grid scope, index, Composer and change flags
 * to that body, so the class can be used wherever the grid expects an item-content function.
 */
package pics.waypoint.companion.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope

import pics.waypoint.companion.data.net.PhotoDto
import pics.waypoint.companion.data.net.VacationDto

public class CoverPickerItemContent(
  private val items: List<Any>,
  private val scope: CoroutineScope,
  private val setCover: suspend (String, String) -> Unit,
  private val vacation: VacationDto,
  private val onDone: (changed: Boolean) -> Unit,
  private val saving: MutableState<Boolean>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
  private val content: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val dto: PhotoDto = items[index] as PhotoDto
    Box(modifier = Modifier.aspectRatio(1.0F).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant).clickable(onClick = {
      coverPickerChoose(scope, saving, onDone, setCover, vacation, dto.id)
    }), contentAlignment = Alignment.TopStart) {
      AsyncImage(model = dto.thumb, contentDescription = null,
          modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
  }

  @Suppress("UNCHECKED_CAST")
  public override fun invoke(
    scope: LazyGridItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    // A composable lambda compiles to a FunctionN that also takes the Composer and the change flags.
    (content as Function4<LazyGridItemScope, Int, Composer, Int, Unit>)(scope, index, composer, changed)
  }
}
