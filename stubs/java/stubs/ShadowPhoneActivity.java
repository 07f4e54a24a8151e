/*
 * Overrides ShadowActivity's showDialog and dismissDialog; each @Direct reflector call runs the
 * framework Activity method itself rather than re-entering this shadow.
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/*
 * Part of the phone stand-in (not the app): Robolectric's own managed dialogs skip the dialog's
 * onCreate before onPrepareDialog and prepare a dialog only the first time it is shown. This
 * shadow hands showDialog and dismissDialog back to Android's own Activity, as on a phone.
 * robolectric.properties installs it.
 */
@Implements(Activity.class)
public class ShadowPhoneActivity extends ShadowActivity {
    @RealObject
    private Activity mActivity;

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ManagedDialogs.class, mActivity).showDialog(id, args);
    }

    @Override
    @Implementation
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, mActivity).dismissDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);
    }
}
