/*
 * Runs the OAuth sign-in against a local SonosCloud server through the service's web server on
 * port 9000. Each test registers a host with the Kitchen device, starts the service and sends HTTP
 * requests to localhost. Redirects are followed or not, so each step can be seen: the 301 to the
 * authorize page, the callback with state and code, and the stored token. Restarts check that a
 * stored token is refreshed instead of a browser being opened, and that a refused refresh sends
 * the root page back to sign-in.
 */
package com.sytavik.sytavik_sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sytavik.stubs.SonosCloud;
import com.sytavik.sytavik.Service_externe_Apps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SonosCloud cloud;
    private Service_externe_Apps host;
    private ServiceController<ServiceFramework> service;

    @Before
    public void setUp() throws IOException {
        cloud = new SonosCloud();
        host = Service_externe_Apps.register(app, new Service_externe_Apps.Device(7, "Sonos", Rig.KITCHEN));
    }

    @After
    public void tearDown() {
        Rig.stop(service);
        cloud.stop();
    }

    /** Starts the service and lets 111 start the web server; returns the page the service opened, if any. */
    private Intent startWebServer() {
        // Cleared first, so the activity read after the start is one this start opened, or null
        // when it opened none.
        shadowOf(app).clearNextStartedActivities();
        service = Rig.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(app).getNextStartedActivity();
    }

    private Map<Integer, String> kitchenValues() {
        return host.values.getOrDefault(7, Map.of());
    }

    @Test
    public void signInStoresTokenAndMatchesDeviceToPlayerAndGroup() throws IOException {
        Intent browser = startWebServer();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:9000", browser.getDataString());

        // Without following redirects the root answers 301 to the authorize page, with state_knx
        // and this server's /authentication as redirect URI.
        String[] login = Rig.get("http://localhost:9000", false);
        assertEquals("301", login[0]);
        assertTrue(login[2], login[2].contains("/login/v3/oauth/authorize?client_id=") && login[2].contains("state=state_knx")
                && login[2].endsWith("redirect_uri=http%3A%2F%2Flocalhost%3A9000/authentication"));

        // Following every redirect runs the whole sign-in and ends at the authorized page, after
        // which a token is stored.
        String[] page = Rig.get("http://localhost:9000", true);
        assertEquals("200", page[0]);
        assertTrue(page[1], page[1].contains("You are authorized"));
        assertNotNull(Rig.storedToken());

        // Kitchen is player 0 and sits in group 1: its own volume 20 % and its group's 30 % come back
        Rig.await(() -> "Kitchen:OK".equals(host.infos.get(7)) && kitchenValues().containsKey(19));
        // 20 % of 255 is 51 for the player, and 30 % of 255 is 76.5, which comes back as 76 for
        // the group.
        assertEquals("51", kitchenValues().get(3));
        assertEquals("76", kitchenValues().get(19));
    }

    @Test
    public void wrongStateOrRefusedCodeGiveNoTokenAndStoredTokenIsRefreshedOnRestart() throws IOException {
        startWebServer();
        // the login's answer to the authorize page carries the code
        String code = Rig.get(Rig.get("http://localhost:9000", false)[2], false)[2].replaceAll(".*code=", "");

        // A state other than state_knx and a code the server refuses both end with 403 and store
        // nothing.
        assertEquals("403", Rig.get("http://localhost:9000/authentication?state=other&code=" + code, true)[0]);
        assertEquals("403", Rig.get("http://localhost:9000/authentication?state=state_knx&code=refused", true)[0]);
        assertNull(Rig.storedToken());

        assertEquals("200", Rig.get("http://localhost:9000/authentication?state=state_knx&code=" + code, true)[0]);
        Rig.stop(service);

        // With the stored token the restart opens no browser and refreshes the token once, so the
        // root no longer redirects.
        assertNull(startWebServer());
        Rig.await(() -> cloud.refreshes == 1);
        assertEquals("200", Rig.get("http://localhost:9000", false)[0]);
    }

    @Test
    public void unreachedRefreshKeepsTokenAndIsRetriedAfterARefusalSignInWorksAgain() throws Exception {
        startWebServer();
        Rig.get("http://localhost:9000", true);
        Rig.stop(service);

        // the refresh at the start does not reach Sonos: the token stays in use; Sonos is back only
        // after the loop's first refresh and its households read did not reach it either
        cloud.down = true;
        startWebServer();
        Rig.await(() -> "/control/api/v1/households".equals(cloud.lastDropped));
        cloud.down = false;
        assertEquals("200", Rig.get("http://localhost:9000", false)[0]);

        // the loop's next refresh, 20 s on, is refused and drops the token
        cloud.refreshTokens.clear();
        // The refresh runs on the service's own schedule, so this polls in wall-clock time, up to
        // 30 s, until the root redirects to sign-in again.
        long end = System.currentTimeMillis() + 30_000;
        while (!Rig.get("http://localhost:9000", false)[0].equals("301") && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertEquals("301", Rig.get("http://localhost:9000", false)[0]);

        // grouping without a token fails, and the sign-in after it is not blocked
        host.sendValue(7, 25, "1");
        // One second lets the failed attempt finish before signing in.
        Rig.run(1);
        assertTrue(Rig.get("http://localhost:9000", true)[1].contains("You are authorized"));
    }

    @Test
    public void refusedRefreshLeavesNoToken() throws IOException {
        // The stored token carries a refresh token the server does not know, so the start's
        // refresh is refused.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.key_AccessToken),
                        "{\"access_token\":\"old\",\"refresh_token\":\"unknown\",\"expires_in\":86400}").commit();
        startWebServer();
        // Success is the root answering 301 to sign-in; an IOException while the server is
        // starting counts as not yet.
        Rig.await(() -> {
            try {
                return Rig.get("http://localhost:9000", false)[0].equals("301");
            } catch (IOException e) {
                return false;
            }
        });
    }
}
