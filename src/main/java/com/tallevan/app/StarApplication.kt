/*
 * Reapplies stored privacy choices at process start, swallowing any exception.
 */
package com.tallevan.app

import android.app.Application

class StarApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    runCatching { PrivacyServices.restore(this) }
  }
}
