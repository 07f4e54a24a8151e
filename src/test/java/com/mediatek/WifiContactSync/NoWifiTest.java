/*
 * Checks that a start with no IPv4 address on wlan0 toasts start_wsd_service_failed, finishes the
 * screen and publishes nothing. The test removes the address with the host's ip command before
 * launching and adds it back in finally, so later tests find it. This needs a host whose wlan0
 * holds an IPv4 address and the right to change it.
 */
package com.mediatek.WifiContactSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class NoWifiTest {
    private static void ip(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "ip";
        System.arraycopy(args, 0, command, 1, args.length);
        // A nonzero exit status fails at once, so a failed delete never reaches the launch.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test
    public void startWithoutWifiAddressToastsAndCloses() throws Exception {
        InterfaceAddress wifi = NetworkInterface.getByName("wlan0").getInterfaceAddresses().stream()
            .filter(a -> a.getAddress() instanceof Inet4Address).findFirst().get();
        String address = wifi.getAddress().getHostAddress() + "/" + wifi.getNetworkPrefixLength();
        ip("addr", "del", address, "dev", "wlan0");
        try {
            Activity main = Start.launch().get();
            assertEquals(main.getString(R.string.start_wsd_service_failed),
                ShadowToast.getTextOfLatestToast());
            assertTrue(main.isFinishing());
            assertEquals(0, Start.wsd.syncServices().length);
        } finally {
            ip("addr", "add", address, "dev", "wlan0");
        }
    }
}
