package de.jalravio.ladeleistung

import android.service.dreams.DreamService
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * Bildschirmschoner mit der Standby-Anzeige. Ein DreamService ist kein LifecycleOwner, daher
 * stellt er die Owner, die Compose braucht, selbst bereit.
 */
class StandbyDream : DreamService(), SavedStateRegistryOwner {
    private val registry = LifecycleRegistry(this)
    private val savedState = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry get() = savedState.savedStateRegistry

    override fun onCreate() {
        super.onCreate()
        savedState.performRestore(null)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isFullscreen = true
        val prefs = Prefs.get(this)
        // der Hinweis ist Voraussetzung für die App: vorher keine Anzeige
        if (!prefs.disclaimerAccepted) return finish()
        setContentView(ComposeView(this).apply {
            setViewTreeLifecycleOwner(this@StandbyDream)
            setViewTreeSavedStateRegistryOwner(this@StandbyDream)
            setContent {
                StandbyDisplay(rememberLive(prefs), prefs, onBrightness = { window.brightness(it) })
            }
        })
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onDreamingStopped() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onDreamingStopped()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }
}
