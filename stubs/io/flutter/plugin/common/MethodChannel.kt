// Stand-in for the Flutter embedding's method channels (io.flutter.plugin.common: BinaryMessenger,
// MethodCall, MethodChannel), a host program that can't be had here. There is no Dart side and no
// codec: a call is handed over as a MethodCall object and its answer as a Result.
package io.flutter.plugin.common

/** Carries method calls between the platform handlers and the host (the Dart side). */
interface BinaryMessenger {
    /** Sets the platform handler of [channel], or removes it when [handler] is null. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Sends [call] from the platform to the host on [channel]. */
    fun send(channel: String, call: MethodCall)
}

/**
 * Non-map arguments give null here; Flutter's argument() reads JSONObject keys and throws
 * ClassCastException for any other type.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /** The value of [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The answer to one call: exactly one of the three. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    /**
     * Flutter also offers an overload with a Result callback.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments))
}
