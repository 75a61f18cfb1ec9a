package com.jaltelix.app

import android.app.Activity
import android.app.Service
import android.view.ViewGroup
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** The app as Android starts it, with the calls that JS makes and the services that they start. */
@Suppress("UNCHECKED_CAST")
class AppUnderTest {
  val application = RuntimeEnvironment.getApplication()
  val reactContext = (application as ReactApplication).reactNativeHost.reactContext
  val services = linkedMapOf<Class<*>, ServiceController<Service>>()
  private var startId = 0

  /** Starts the manifest's launcher activity. */
  fun launch(): ActivityController<Activity> {
    val intent = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
  }

  fun <T> module(name: String): T = reactContext.getNativeModule(name) as T

  /** The startup overlay, while it lies on top of the activity's content. */
  fun overlayOf(activity: Activity): StartupOverlayView? {
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    return content.getChildAt(content.childCount - 1) as? StartupOverlayView
  }

  /** Delivers each intent that was sent to a service to its one instance, destroying it once it stops itself. */
  fun deliverServiceIntents() {
    while (true) {
      val intent = shadowOf(application).nextStartedService ?: return
      val type = Class.forName(intent.component!!.className)
      val service = services.getOrPut(type) { Robolectric.buildService(type as Class<Service>, intent).create() }
      service.get().onStartCommand(intent, 0, ++startId)
      if (shadowOf(service.get()).isStoppedBySelf) services.remove(type)!!.destroy()
    }
  }
}

/** A promise as JS holds it: the value it resolved with, or the code it was rejected with. */
class JsPromise : Promise {
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String, throwable: Throwable) {
    this.code = code
  }
}
