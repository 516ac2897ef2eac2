/*
 * STAND-IN for the Play Store's install referrer service, a host that Robolectric doesn't have.
 * It makes com.android.vending present at a version that the install referrer client accepts and
 * binds a service that answers every request with the referrer string that it was given.
 */
package io.selrator.stubs

import android.app.Application
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

object InstallReferrerStandIn {
    private val service = ComponentName(
        "com.android.vending",
        "com.google.android.finsky.externalreferrer.GetInstallReferrerService"
    )

    fun install(application: Application, referrer: String, clickSeconds: Long, installBeginSeconds: Long) {
        val playStore = ApplicationInfo().apply { packageName = service.packageName }
        shadowOf(application.packageManager).installPackage(PackageInfo().apply {
            packageName = service.packageName
            longVersionCode = 80837300
            applicationInfo = playStore
            services = arrayOf(ServiceInfo().apply {
                packageName = service.packageName
                name = service.className
                applicationInfo = playStore
            })
        })
        val answer = object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply {
                putString("install_referrer", referrer)
                putLong("referrer_click_timestamp_seconds", clickSeconds)
                putLong("install_begin_timestamp_seconds", installBeginSeconds)
            }
        }
        shadowOf(application).setComponentNameAndServiceForBindService(service, answer)
    }
}
