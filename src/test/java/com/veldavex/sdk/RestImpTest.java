/*
 * Checks init's two network failure messages: no connection at all, and a server that accepts but
 * never answers.
 */
package com.veldavex.sdk;

import android.app.Activity;

import com.veldavex.sdk.sdk.OffersInit;
import com.veldavex.sdk.server.rest.RestImp;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.ServerSocket;

public class RestImpTest extends StandInTest {

    @After
    public void restoreTimeout() {
        // READ_TIMEOUT is a shared static, so the shortened value must not leak into later tests.
        RestImp.READ_TIMEOUT = 15000;
    }

    @Test
    public void unreachableServerGives1005AndSilentServerGives1006() throws Exception {
        OTOfferWallSettings.getInstance().configInit("app-1", "secret-1", "user-1");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Routing HTTP through a proxy on the reserved .invalid domain makes every connection
        // fail.
        System.setProperty("http.proxyHost", "nohost.invalid");
        OffersInit.getInstance().create(host);
        waitForEvent("OW.InitFail Connection failed. Please check your internet connection.");

        // The socket accepts connections on loopback but nothing ever reads or replies, so only
        // the read timeout ends the request.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            RestImp.READ_TIMEOUT = 300;
            OffersInit.getInstance().create(host);
            waitForEvent("OW.InitFail Connection closed due to timeout. Please check your internet connection.");
        }
    }
}
