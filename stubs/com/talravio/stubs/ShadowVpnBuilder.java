/*
 * Stand-in for the VPN device: a Robolectric shadow of VpnService.Builder. The String forms of
 * addAddress, addRoute and addDnsServer do nothing, since no device is there to
 * configure. establish() connects a loopback UDP channel pair and hands the service one end as
 * its tunnel descriptor; the other end is the system's side, where a run writes raw IPv4/UDP
 * packets and reads the replies, one datagram a packet.
 */
package com.talravio.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    private static volatile boolean refused;
    private static volatile DatagramChannel systemSide;
    /** Held so that the channel, and with it the service's descriptor, is not collected. */
    private static volatile DatagramChannel appSide;

    @RealObject
    private VpnService.Builder real;

    /**
     * With true, establish() returns null, as it does without the user's consent. It stays set
     * until a test sets it back.
     */
    public static void setRefused(boolean value) {
        refused = value;
    }

    /** The system's end of the last tunnel. */
    public static DatagramChannel systemSide() {
        return systemSide;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        if (refused) {
            return null;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramChannel system = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        DatagramChannel app = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        app.connect(system.getLocalAddress());
        system.connect(app.getLocalAddress());
        systemSide = system;
        appSide = app;
        Field fd = app.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) fd.get(app));
    }
}
