/*
 * Drives the main screen that StartedAppTest has already launched. It checks what the app
 * publishes through Start.wsd, the nickname in both the view and the config preferences, and
 * broadcasts through Robolectric's record of them. It covers renaming, losing the WSD binding,
 * recreating the screen, sharing, and Back.
 */
package com.mediatek.WifiContactSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import inc.mtk.wifip2p.QueryInfo;

import java.net.ConnectException;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Start;

public class MainScreenTest extends StartedAppTest {

    /**
     * Every caller thereby also asserts that exactly one service is published, so a rename that
     * left the old service behind fails here.
     */
    private String publishedXaddr() throws Exception {
        QueryInfo[] services = Start.wsd.syncServices();
        assertEquals(1, services.length);
        return services[0].getmXaddr();
    }

    private int broadcasts(String action) {
        int count = 0;
        // Robolectric keeps every broadcast the application has sent since launch, so counts are
        // cumulative; matching with equals skips intents whose action is null.
        for (Intent intent : shadowOf(main.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /** The main screen shows the name, and it is saved. */
    private void assertNickname(String name) {
        assertEquals(name, text(main, R.id.nickname));
        assertEquals(name, config.getString(ContactSyncConfig.KEY_NICKNAME, null));
    }

    @Test
    public void startPublishesTheServerAndShowsTheNickname() throws Exception {
        Uri xaddr = Uri.parse(publishedXaddr());
        assertEquals("/wifip2p/service/Device", xaddr.getPath());
        // Connecting and closing at once proves the server listens at the published host and port;
        // a refused connection throws ConnectException and fails the test.
        new Socket(xaddr.getHost(), xaddr.getPort()).close();
        assertEquals("Device", text(main, R.id.nickname));
        // WsdService hands out ids from 1 and 0 is the default here, so a nonzero value shows the
        // join result was saved.
        assertTrue(config.getInt(ContactSyncConfig.KEY_USER_ID, 0) != 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Counting before idling keeps the check independent of how many publishes the start made;
        // ten seconds of looper time must bring exactly one more ACTION_PUBLISH_OVER.
        int published = broadcasts(ContactSyncConfig.ACTION_PUBLISH_OVER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(published + 1, broadcasts(ContactSyncConfig.ACTION_PUBLISH_OVER));
    }

    @Test
    public void editNicknameSavesTrimmedNameAndRepublishesUnderIt() throws Exception {
        String oldXaddr = publishedXaddr();
        main.findViewById(R.id.edit_nickname).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.new_name);
        assertEquals("Device", name.getText().toString());
        // The field keeps 20 characters, then the name is trimmed.
        name.setText("  Sales phone 12345678901");
        // The 25 typed characters are cut to the first 20, "  Sales phone 123456", and trimming
        // drops the two leading spaces, leaving the 18-character name asserted below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNickname("Sales phone 123456");
        // Only the name part of the xaddr changes; the two ACTION_NEW_SERVICE_IND broadcasts
        // counted next are the start's publish and this one.
        assertEquals(oldXaddr.replace("Device", "Sales phone 123456"), publishedXaddr());
        // The old service was removed, so the new name came in as a new service.
        assertEquals(2, broadcasts(ContactSyncConfig.ACTION_NEW_SERVICE_IND));

        // The test keeps the first dialog and its field, so it expects the button to show that
        // same dialog again, refilled with the saved name.
        main.findViewById(R.id.edit_nickname).performClick();
        assertEquals("Sales phone 123456", name.getText().toString());
        name.setText("Other");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNickname("Sales phone 123456");
    }

    @Test
    public void afterTheWsdServiceGoesTheNicknameStillChangesAndBackCloses() {
        // Calling onServiceDisconnected by hand plays the WSD service going away; the first bound
        // connection is taken to be the WSD one.
        ServiceConnection wsd = shadowOf(main.getApplication()).getBoundServiceConnections().get(0);
        wsd.onServiceDisconnected(null);
        main.findViewById(R.id.edit_nickname).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_name)).setText("Tab");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNickname("Tab");

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void recreatedScreenReleasesTheOldServerAndBinding() throws Exception {
        controller.recreate();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog wait = ShadowDialog.getLatestDialog();
        Start.waitFor(() -> !wait.isShowing());

        assertEquals(1, shadowOf(main.getApplication()).getBoundServiceConnections().size());
        // The new server's xaddr carries the same port as the first one's, so the old server must
        // have given that port up.
        assertTrue(ShareBusinessCardActivity.getQueryInfo().getmXaddr().contains(":52340/"));
    }

    @Test
    public void shareNeedsAChosenCard() {
        main.findViewById(R.id.share_card).performClick();
        assertEquals(main.getString(R.string.please_choose_contact), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // commit writes the id at once, so the next click sees it; only the started activity is
        // checked, so 7 need not name a real contact.
        config.edit().putLong(ContactSyncConfig.KEY_CONTACT_ID, 7L).commit();
        main.findViewById(R.id.share_card).performClick();
        assertEquals(SendCardActivity.class.getName(),
            shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backStopsTheServerAndLeavesTheGroup() throws Exception {
        Uri xaddr = Uri.parse(publishedXaddr());
        int userId = config.getInt(ContactSyncConfig.KEY_USER_ID, 0);
        QueryInfo info = Start.wsd.syncServices()[0];
        config.edit().putString(ContactSyncConfig.KEY_QUERY_INFO_XADDR, xaddr.toString()).commit();

        main.onBackPressed();
        Start.waitFor(main::isFinishing);

        try {
            new Socket(xaddr.getHost(), xaddr.getPort()).close();
            fail("server still accepts");
        } catch (ConnectException expected) {
        }
        assertNull(config.getString(ContactSyncConfig.KEY_QUERY_INFO_XADDR, null));
        assertEquals(0, Start.wsd.syncServices().length);
        // WsdService answers 0 to publish for a user that is not joined, so this shows the app
        // left with its user id.
        assertEquals(0, Start.wsd.publish(info, userId));
    }
}
