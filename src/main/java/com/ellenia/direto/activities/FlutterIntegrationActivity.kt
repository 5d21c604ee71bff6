/*
 * Shows Flutter content with an engine taken from FlutterEngineCache under a fixed id, so an
 * engine must be cached under that id before this activity starts; closing it plays the
 * bottom_down exit animation.
 */
package com.ellenia.direto.activities

import android.content.Context
import com.ellenia.picanhaNaBrasa.R
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

class FlutterIntegrationActivity : FlutterActivity() {
    override fun provideFlutterEngine(context: Context): FlutterEngine? {
        return FlutterEngineCache.getInstance().get(CACHED_ENGINE_ID)
    }

    override fun getCachedEngineId(): String? {
        return CACHED_ENGINE_ID
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.bottom_down)
    }

    companion object {
        const val CACHED_ENGINE_ID = "sai-de-perna-amarela_engine"
    }
}
