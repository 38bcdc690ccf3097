package ru.galritro.driver.host

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.startup.InitializationProvider
import ru.galritro.driver.GalritroApplication

/**
 * The host's part of app start under Robolectric: a device creates the manifest's
 * androidx.startup InitializationProvider (WorkManager, ProcessLifecycleOwner) before
 * Application.onCreate, Robolectric does not, so this creates it first. The device keystore is
 * the stand-in in stubs/.
 */
class HostApplication : GalritroApplication() {
    override fun onCreate() {
        HostKeyStore.install()
        val component = ComponentName(this, InitializationProvider::class.java)
        InitializationProvider().attachInfo(this, packageManager.getProviderInfo(component, PackageManager.GET_META_DATA))
        super.onCreate()
    }
}
