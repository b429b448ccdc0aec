/*
 * A callable that takes a Composer and a change mask and hands its six captured values, plus both
 * arguments, to settingsScreenPanel.
 */
package pics.waypoint.companion.ui.settings

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.di.AppContainer

public class SettingsScreenLambda54(
  public val context: Context,
  public val scope: CoroutineScope,
  public val container: AppContainer,
  public val state: State<SettingsEntity?>,
  public val launcher: ManagedActivityResultLauncher<String, Boolean>,
  public val mutableState: MutableState<String?>,
) : Function2<Composer, Int, Unit> {
  /**
   * The composer and changed values pass through untouched after the captured values, and no work
   * happens here beyond the call.
   */
  public override fun invoke(composer: Composer, changed: Int): Unit = settingsScreenPanel(context, scope,
      container, state, launcher, mutableState, composer, changed)
}
