// Stand-in for Flutter's FlutterEngineCache (the Flutter engine is not served): engines by id.
package io.flutter.embedding.engine

object FlutterEngineCache {
    private val engines = HashMap<String, FlutterEngine>()

    fun getInstance() = this

    fun get(engineId: String): FlutterEngine? = engines[engineId]

    fun put(engineId: String, engine: FlutterEngine) {
        engines[engineId] = engine
    }
}
