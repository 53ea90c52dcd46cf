// Stand-in for Flutter's FlutterActivity (the Flutter host is not here): an Activity and LifecycleOwner
// that creates the engine, registers the plug-ins and calls configureFlutterEngine, as Flutter does.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

open class FlutterActivity : Activity(), LifecycleOwner {
    private val state = object : Lifecycle() {
        override var currentState = State.INITIALIZED

        // Nothing here observes the lifecycle: the activity's code only reads currentState.
        override fun addObserver(observer: LifecycleObserver) {}
        override fun removeObserver(observer: LifecycleObserver) {}
    }
    override val lifecycle: Lifecycle get() = state
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        state.currentState = Lifecycle.State.CREATED
        configureFlutterEngine(FlutterEngine(this).also { flutterEngine = it })
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
    }

    override fun onStart() {
        super.onStart()
        state.currentState = Lifecycle.State.STARTED
    }

    override fun onResume() {
        super.onResume()
        state.currentState = Lifecycle.State.RESUMED
    }

    override fun onPause() {
        state.currentState = Lifecycle.State.STARTED
        super.onPause()
    }

    override fun onStop() {
        state.currentState = Lifecycle.State.CREATED
        super.onStop()
    }

    override fun onDestroy() {
        state.currentState = Lifecycle.State.DESTROYED
        flutterEngine?.destroy()
        super.onDestroy()
    }
}
