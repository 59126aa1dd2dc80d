package com.melvarel.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.Callable;

import platform.PlatformServer;

/**
 * Runs the platform stand-in on a free loopback port, with one client, for the SDK to talk to.
 */
public abstract class PlatformTestCase extends SdkTestCase {
    static final String CLIENT_ID = "test-client";
    static final String PRIVATE_KEY = "test-private-key";
    static final String ENCRYPTION_KEY = "test-encryption-key";

    PlatformServer platform;
    String url;

    @Before
    public void startPlatform() throws Exception {
        platform = new PlatformServer(json("{'clients': [{'ClientId': '" + CLIENT_ID + "', 'PrivateKey': '" + PRIVATE_KEY
                + "', 'EncryptionKey': '" + ENCRYPTION_KEY + "'}]}"));
        url = platform.start(0);
        setConnected(true);
    }

    /** Gives the active network a validated internet connection, or takes it away. */
    void setConnected(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (connected) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    SMSettings settings() {
        return settings(url, CLIENT_ID, PRIVATE_KEY);
    }

    /** Starts the SDK against the stand-in and waits for the device to be registered. */
    String startRegistered(SMSettings settings) {
        SMManager.getInstance().start(settings, app);
        await(() -> SMManager.firstSetInfoSent);
        return deviceId();
    }

    String deviceId() {
        return SMManager.getInstance().getStorageManager().read(SMManager.PROPERTY_UNIQUE_ID);
    }

    /** Idles the main looper, where the SDK's calls report back, until the condition holds. */
    static void await(Callable<Boolean> condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        try {
            while (!condition.call()) {
                if (System.nanoTime() > end) {
                    fail("condition not reached in 10 s");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets pending calls finish, for checks that nothing more arrives. */
    static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
