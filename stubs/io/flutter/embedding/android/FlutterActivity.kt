// Stand-in for the Flutter embedding's io.flutter.embedding.android.FlutterActivity, a host
// program that can't be had here: onCreate makes an engine stand-in and hands it to
// configureFlutterEngine; no Flutter UI is shown.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(FlutterEngine(this))
    }

    /**
     * Empty, while the real FlutterActivity registers the generated plugins on the engine by
     * default.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
