package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.mediatek.WifiContactSync.ContactSyncConfig;
import com.mediatek.WifiContactSync.R;

import inc.mtk.wifip2p.IWsdsrv;
import inc.mtk.wifip2p.WsdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/*
 * The start (not the app): does the phone's part under Robolectric, which plays the phone. It
 * registers the contacts stand-in, creates the WSD service stand-in and binds it to the intent
 * action inc.mtk.wifip2p.IWsd, as the phone's system would, launches the manifest's launcher
 * activity, and lets its join and first publish finish. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The WSD service stand-in, as the app reaches it. */
    public static IWsdsrv wsd;

    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        WsdService service = Robolectric.setupService(WsdService.class);
        // onBind(null) is called directly, so wsd is the same binder that bindService for
        // INTENT_WSDIF then hands out.
        wsd = IWsdsrv.Stub.asInterface(service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(ContactSyncConfig.INTENT_WSDIF),
            new ComponentName(app, WsdService.class), wsd.asBinder());

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main =
            Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
            Robolectric.buildActivity(main, launcher).create();
        // As on a phone, an activity that finishes in onCreate is not started.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        Dialog wait = ShadowDialog.getLatestDialog();
        waitFor(() -> wait == null || !wait.isShowing());
        return controller;
    }

    /** Lets the main looper run what worker threads post to it until done holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        Activity main = launch().get();
        System.out.println("Main screen: nickname \""
            + ((TextView) main.findViewById(R.id.nickname)).getText() + "\", buttons ["
            + ((TextView) main.findViewById(R.id.share_card)).getText() + "] ["
            + ((TextView) main.findViewById(R.id.choose_contact)).getText() + "] ["
            + ((TextView) main.findViewById(R.id.edit_nickname)).getText() + "]");
        System.out.println("WSD service holds: " + wsd.syncServices()[0].getmXaddr());
    }
}
