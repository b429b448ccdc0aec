/*
 * Holds the values a settings screen body needs in an object that can be called as content taking
 * padding, a Composer and a change mask. All values are fixed at construction. invoke adds its
 * three call arguments and passes everything to settingsScreenContent, so the object keeps no
 * state beyond those references.
 */
package pics.waypoint.companion.ui.settings

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.di.AppContainer

/**
 * The State and MutableState fields hold the holders themselves rather than values read from them,
 * so whatever reads them later gets their current contents, not a snapshot taken at construction;
 * the launchers and click callbacks are likewise only held and passed on.
 */
public class SettingsScreenLambda3(
  public val context: Context,
  public val state: State<SettingsEntity?>,
  public val scope: CoroutineScope,
  public val container: AppContainer,
  public val launcher: ManagedActivityResultLauncher<String, Boolean>,
  public val secondLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
  public val onClick1: () -> Unit,
  public val onClick2: () -> Unit,
  public val onClick3: () -> Unit,
  public val onClick4: () -> Unit,
  public val thirdLauncher: ManagedActivityResultLauncher<String, Boolean>,
  public val fourthLauncher: ManagedActivityResultLauncher<String, Boolean>,
  public val mutableState: MutableState<Boolean>,
  public val launcher5: ManagedActivityResultLauncher<Intent, ActivityResult>,
  public val state2: State<SettingsEntity?>,
  public val state3: State<SettingsEntity?>,
  public val state4: State<List<KTrackedProperty>>,
  public val state5: State<List<VacationEventEntity>>,
  public val mutableState2: MutableState<Boolean>,
  public val mutableState3: MutableState<String?>,
  public val onClick5: () -> Unit,
  public val mutableState4: MutableState<String?>,
  public val mutableState5: MutableState<Boolean>,
  public val onClick6: () -> Unit,
  public val onClick7: () -> Unit,
  public val mutableState6: MutableState<Boolean>,
  public val mutableState7: MutableState<String?>,
  public val mutableState8: MutableState<String?>,
  public val mutableState9: MutableState<String?>,
  public val uriHandler: UriHandler,
) : Function3<PaddingValues, Composer, Int, Unit> {
  // Arguments go out in constructor order, with padding, composer and changed last. Several
  // neighbours share a type, such as state, state2 and state3, or the MutableState<String?>
  // fields, so a reordering here would still compile but would hand values to the wrong
  // parameters.
  public override fun invoke(
    padding: PaddingValues,
    composer: Composer,
    changed: Int,
  ): Unit = settingsScreenContent(context, state, scope, container, launcher, secondLauncher,
      onClick1, onClick2, onClick3, onClick4, thirdLauncher, fourthLauncher, mutableState, launcher5,
      state2, state3, state4, state5, mutableState2, mutableState3, onClick5, mutableState4,
      mutableState5, onClick6, onClick7, mutableState6, mutableState7, mutableState8, mutableState9,
      uriHandler, padding, composer, changed)
}
