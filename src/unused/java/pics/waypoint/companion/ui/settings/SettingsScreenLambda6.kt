/*
 * A callable that takes a boolean and forwards it, together with eight captured values, to
 * settingsScreenToggleChanged.
 */
package pics.waypoint.companion.ui.settings

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.di.AppContainer

/**
 * Two launchers share the type ManagedActivityResultLauncher<String, Boolean>, so only constructor
 * argument order decides which one is launcher and which is secondLauncher.
 */
public class SettingsScreenLambda6(
  public val onConfirm: () -> Unit,
  public val context: Context,
  public val launcher: ManagedActivityResultLauncher<String, Boolean>,
  public val scope: CoroutineScope,
  public val state: State<SettingsEntity?>,
  public val secondLauncher: ManagedActivityResultLauncher<String, Boolean>,
  public val container: AppContainer,
  public val mutableState: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
  /**
   * The checked value goes last, after onConfirm and the other captured values.
   */
  public override fun invoke(checked: Boolean): Unit = settingsScreenToggleChanged(onConfirm, context,
      launcher, scope, state, secondLauncher, container, mutableState, checked)
}
