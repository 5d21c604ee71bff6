// Stand-in for Flutter's FlutterActivity (not served): it takes its engine and renders nothing.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null if neither hook supplies one; Flutter's FlutterActivity would create one.
        flutterEngine = getCachedEngineId()?.let { FlutterEngineCache.getInstance().get(it) } ?: provideFlutterEngine(this)
    }

    open fun provideFlutterEngine(context: Context): FlutterEngine? = null

    open fun getCachedEngineId(): String? = null
}
