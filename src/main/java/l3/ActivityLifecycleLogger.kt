package l3

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

/** Registered by TingshuApplication: logs each activity's lifecycle steps. */
class ActivityLifecycleLogger : Application.ActivityLifecycleCallbacks {
    private fun log(activity: Activity, step: String) {
        Log.d("ActivityLifecycle", "${activity.javaClass.simpleName} $step")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { log(activity, "onCreate") }
    override fun onActivityStarted(activity: Activity) { log(activity, "onStart") }
    override fun onActivityResumed(activity: Activity) { log(activity, "onResume") }
    override fun onActivityPaused(activity: Activity) { log(activity, "onPause") }
    override fun onActivityStopped(activity: Activity) { log(activity, "onStop") }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { log(activity, "onSaveInstanceState") }
    override fun onActivityDestroyed(activity: Activity) { log(activity, "onDestroy") }
}
