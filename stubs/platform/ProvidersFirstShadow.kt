// Stand-in for a step of the Android platform's app start (stub): on a device the manifest's content
// providers (WorkManager's startup provider, the SDK's DaltadexInitProvider) are created before
// Application.onCreate; Robolectric creates them only on first use. This shadow creates them first.
package stubs.platform

import android.app.Application
import android.app.Instrumentation
import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** Создаёт провайдеры манифеста до `Application.onCreate`, как это делает платформа. */
@Implements(Instrumentation::class)
class ProvidersFirstShadow : ShadowInstrumentation() {

    @Implementation
    protected fun callApplicationOnCreate(app: Application) {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        info.providers.orEmpty().forEach { provider ->
            val instance = Class.forName(provider.name).getDeclaredConstructor().newInstance() as ContentProvider
            instance.attachInfo(app, provider)
        }
        reflector(Real::class.java, realObject).callApplicationOnCreate(app)
    }

    @ForType(Instrumentation::class)
    private interface Real {
        @Direct
        fun callApplicationOnCreate(app: Application)
    }
}
