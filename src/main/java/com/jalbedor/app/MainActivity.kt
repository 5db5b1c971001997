/*
 * Hosts the Compose UI and shows sign-in or the main scaffold based on the shared AppStore's
 * signed-in flag. The same store drives theming, the first data load after sign-in, and a refresh
 * on every resume while signed in.
 */
package com.jalbedor.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalbedor.app.design.HgTheme
import com.jalbedor.app.store.AppStore
import com.jalbedor.app.ui.RootScaffold
import com.jalbedor.app.ui.SignInScreen

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    setContent {
      // viewModel() returns the same AppStore across configuration changes, so state survives
      // rotation.
      val store: AppStore = viewModel()
      val lifecycleOwner = LocalLifecycleOwner.current
      HgTheme(mode = store.theme) {
        if (store.signedIn) RootScaffold(store) else SignInScreen(store)
      }
      // 有令牌才拉后端数据；登录后也走一次。
      LaunchedEffect(store.signedIn) { if (store.signedIn) store.bootstrap() }
      // 回到前台时刷新数据。
      DisposableEffect(lifecycleOwner, store.signedIn) {
        val obs = LifecycleEventObserver { _, e ->
          if (e == Lifecycle.Event.ON_RESUME && store.signedIn) store.refreshNow()
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        // Removing the observer when the effect is re-keyed keeps duplicate observers from firing
        // several refreshes per resume.
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
      }
    }
  }
}
