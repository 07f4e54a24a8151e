/*
 * Skips ShadowContextImpl's service-intent check when the application's targetSdkVersion is below
 * LOLLIPOP, and otherwise defers to it.
 */
package stubs;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/*
 * Part of the phone stand-in (not the app): Robolectric refuses every implicit service intent,
 * while a phone refuses them only from apps that target Android 5.0 or later. This shadow keeps
 * the phone's rule, so the app (targeting an older release) can start and bind the WSD system
 * service by its intent action. robolectric.properties installs it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowPhoneContextImpl extends ShadowContextImpl {
    @Override
    @Implementation
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
            >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
