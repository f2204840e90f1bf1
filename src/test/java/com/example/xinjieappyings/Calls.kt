/*
 * Reads answer right after deliver returns, so only a reply given during the call is seen. A
 * handler that answers later leaves "unanswered", and an error keeps only its code, e.g. "error
 * NOT_FOUND".
 */
package com.example.xinjieappyings

import io.flutter.embedding.engine.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Delivers a method call as Dart would; answers its value, "error CODE" or "notImplemented". */
fun DartExecutor.call(channel: String, method: String, args: Any? = null): Any? {
    var answer: Any? = "unanswered"
    deliver(channel, MethodCall(method, args), object : MethodChannel.Result {
        override fun success(result: Any?) { answer = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode" }
        override fun notImplemented() { answer = "notImplemented" }
    })
    return answer
}
