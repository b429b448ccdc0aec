/*
 * A callable that takes a map from strings to booleans and forwards it, together with its seven
 * captured values, to settingsScreenMapResult.
 */
package pics.waypoint.companion.ui.settings

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.di.AppContainer

public class SettingsScreenLambda51(
  public val context: Context,
  public val scope: CoroutineScope,
  public val mutableState: MutableState<Boolean>,
  public val state: State<SettingsEntity?>,
  public val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  public val container: AppContainer,
  public val mutableState2: MutableState<String?>,
) : Function1<Map<String, Boolean>, Unit> {
  /**
   * The results map is appended last and nothing is checked here, so an empty map reaches the
   * callee unchanged.
   */
  public override fun invoke(results: Map<String, Boolean>): Unit =
      settingsScreenMapResult(context, scope, mutableState, state, launcher, container, mutableState2,
      results)
}
