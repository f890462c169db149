/*
 * Stand-in for the VPN device's socket protection: VpnService.protect(DatagramSocket) reaches
 * Android-only socket internals. With no tunnel device to route around here, every socket is
 * already outside the tunnel, so protecting it succeeds. The rest is Robolectric's VpnService.
 */
package com.talravio.stubs;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
