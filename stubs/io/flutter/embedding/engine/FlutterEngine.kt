// Stand-in for Flutter's FlutterEngine (the Flutter engine is not served): it runs no Dart code.
package io.flutter.embedding.engine

import android.content.Context

class FlutterEngine(val context: Context)
