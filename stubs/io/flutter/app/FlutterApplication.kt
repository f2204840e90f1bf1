// Stand-in for the Flutter embedding's io.flutter.app.FlutterApplication, a host program that
// can't be had here: a plain Application.
package io.flutter.app

import android.app.Application

/**
 * Unlike the real class, which starts Flutter's loader in onCreate, this adds nothing to
 * Application.
 */
open class FlutterApplication : Application()
