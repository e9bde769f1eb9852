/*
 * Signs in once per test and then commands the Kitchen player and its group on the local
 * SonosCloud server. Each command is followed by Rig.await on the server's state or on the values
 * the service writes back to the host. The service works on its own threads alongside the
 * main-looper clock. The tests cover volume, ramp, mute, playback, favourites, playlists, clips,
 * grouping and the scrolled status texts.
 */
package com.sytavik.sytavik_sonos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Object values (108) from the host stand-in drive the Sonos stand-in; the status goes back to the host. */
@RunWith(RobolectricTestRunner.class)
public class SonosCommandsTest {
    /**
     * The all-space text that a cleared text object reads back as.
     */
    private static final String EMPTY = "              ";
    private final Application app = RuntimeEnvironment.getApplication();
    private SonosCloud cloud;
    private Service_externe_Apps host;
    private ServiceController<ServiceFramework> service;
    private SonosCloud.Player kitchen;

    @Before
    public void setUp() throws IOException {
        cloud = new SonosCloud();
        kitchen = cloud.player("Kitchen");
        host = Service_externe_Apps.register(app, new Service_externe_Apps.Device(7, "Sonos", Rig.KITCHEN));
        // startSignedIn returns only once Kitchen reports OK, so every test begins with a token
        // and a matched player.
        service = Rig.startSignedIn(host, 7);
    }

    @After
    public void tearDown() {
        Rig.stop(service);
        cloud.stop();
    }

    private Map<Integer, String> values() {
        return host.values.get(7);
    }

    private void set(int object, String value) {
        host.sendValue(7, object, value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void volumesAndRamp() {
        set(0, "128");
        // 128 of 255 scales to 50 %: 128 × 100 / 255 is 50.2.
        Rig.await(() -> kitchen.volume == 50);
        // the relative step goes to the device's player, not to the player at its group's index
        set(1, "1");
        // Kitchen's relative step is 5, so "1" raises 50 to 55 and "0" lowers it back to 50, while
        // Living Room stays at 40.
        Rig.await(() -> kitchen.volume == 55);
        assertEquals(40, cloud.player("Living Room").volume);
        set(1, "0");
        Rig.await(() -> kitchen.volume == 50);

        set(2, "9");
        // Value 9 raises the volume step by step and 8 holds it, so it must not move during the
        // second run; 1 then lowers it by at least 10 before 0 is sent.
        Rig.await(() -> kitchen.volume >= 70);
        set(2, "8");
        Rig.run(1);
        int stopped = kitchen.volume;
        Rig.run(1);
        assertEquals(stopped, kitchen.volume);
        set(2, "1");
        Rig.await(() -> kitchen.volume <= stopped - 10);
        set(2, "0");

        set(18, "255");
        // 255 on object 18 sets the group to 100 %, and the group status object 19 then reports
        // 255.
        Rig.await(() -> cloud.groupOf("Kitchen").volume == 100);
        Rig.await(() -> "255".equals(values().get(19)));
    }

    @Test
    public void muteEmptyFieldPlayShuffleRepeatSkipAndStatusObjects() {
        set(4, "1");
        Rig.await(() -> kitchen.muted && "1".equals(values().get(5)));
        // an empty field reaches the device as "0"
        set(4, "");
        Rig.await(() -> !kitchen.muted);

        SonosCloud.Group group = cloud.groupOf("Kitchen");
        set(7, "0");
        // Playback 0 pauses the group and 1 resumes it; object 8 mirrors the state back.
        Rig.await(() -> group.playbackState.equals("PLAYBACK_STATE_PAUSED") && "0".equals(values().get(8)));
        set(7, "1");
        Rig.await(() -> group.playbackState.equals("PLAYBACK_STATE_PLAYING"));
        set(9, "1");
        Rig.await(() -> group.shuffle && "1".equals(values().get(10)));
        set(11, "1");
        Rig.await(() -> group.repeat && "1".equals(values().get(12)));
        set(13, "1");
        Rig.await(() -> group.track == 1 && "Jazz Radio liv".equals(values().get(24)));
        set(13, "0");
        Rig.await(() -> group.track == 0);

        set(3, "200");
        set(20, "Title");
        Rig.run(1);
        assertEquals(20, kitchen.volume);
    }

    @Test
    public void favouriteAndPlaylistByStartOfName() {
        SonosCloud.Group group = cloud.groupOf("Kitchen");
        set(14, "Jazz");
        // More than one favourite starts with "Jazz", so nothing is played and the duplicate toast
        // is shown.
        Rig.await(() -> ShadowToast.showedToast(app.getString(R.string.TOAST_favorite_dublicate)));
        set(14, "Rock\0\0\0");
        Rig.await(() -> group.source.equals("F3") && host.received.contains("101 device 7 object 15 = 'Rock'")
                && EMPTY.equals(values().get(17)));
        set(14, "Pop");
        Rig.await(() -> ShadowToast.showedToast(app.getString(R.string.TOAST_no_favorite)));

        set(16, "Morning");
        Rig.await(() -> ShadowToast.showedToast(app.getString(R.string.TOAST_playlist_dublicate)));
        set(16, "Ev");
        // A playlist start does the reverse: object 17 keeps "Ev" and the favourite object 15 is
        // cleared.
        Rig.await(() -> group.source.equals("PL3") && "Ev".equals(values().get(17))
                && host.received.contains("101 device 7 object 15 = '" + EMPTY + "'"));
        set(16, "Jazz");
        Rig.await(() -> ShadowToast.showedToast(app.getString(R.string.TOAST_no_playlist)));
        assertEquals("PL3", group.source);

        // a next item without a track leaves the next title empty
        set(14, "Talk");
        Rig.await(() -> "News".equals(values().get(20)) && EMPTY.equals(values().get(23)));
    }

    @Test
    public void clipPlaysAtItsVolumeAndFlagZeroOnlyWhileGroupPlays() {
        set(6, "1");
        // Clip 1 plays at the volume 25 from its own parameter.
        Rig.await(() -> kitchen.clips.contains("http://127.0.0.1/door.mp3 25"));
        set(7, "0");
        Rig.await(() -> "0".equals(values().get(8)));
        set(6, "2");
        // While the group is paused, clip 2, whose flag is 0, is not played; the same value is
        // played once the group plays again.
        Rig.run(1);
        assertEquals(1, kitchen.clips.size());
        set(7, "1");
        Rig.await(() -> "1".equals(values().get(8)));
        set(6, "2");
        Rig.await(() -> kitchen.clips.contains("http://127.0.0.1/bell.mp3 25"));
    }

    @Test
    public void playerIntoGroupMakesTheGroupAndPlays() {
        String before = cloud.groupOf("Kitchen").id;
        set(7, "0");
        Rig.await(() -> cloud.groupOf("Kitchen").playbackState.equals("PLAYBACK_STATE_PAUSED"));
        set(25, "1");
        // Grouping shows as a new group id for Kitchen, and that group plays even though the old
        // one was paused.
        Rig.await(() -> !cloud.groupOf("Kitchen").id.equals(before)
                && cloud.groupOf("Kitchen").playbackState.equals("PLAYBACK_STATE_PLAYING"));
        SonosCloud.Group group = cloud.groupOf("Kitchen");
        assertEquals(2, cloud.household().groups.size());
        // the device now commands its new group
        set(18, "51");
        Rig.await(() -> group.volume == 20);
        set(25, "0");
        Rig.await(() -> !cloud.groupOf("Kitchen").id.equals(group.id));

        String token = WebPages.AccessToken.fromJson(Rig.storedToken()).access_token;
        String[] both = {kitchen.id, cloud.player("Living Room").id};
        assertEquals(List.of(both), List.of(WebPages.setGroupMembers(token, cloud.groupOf("Kitchen").id, both).playerIds));
        assertEquals(1, cloud.household().groups.size());
    }

    @Test
    public void statusReachesHostScrollsAndTurnsNokWithoutCloud() {
        // The title scrolls one character per step: "Blue in Green " becomes "lue in Green (".
        Rig.await(() -> "Blue in Green ".equals(values().get(20)));
        assertEquals("51", values().get(3));
        assertEquals("0", values().get(5));
        assertEquals("76", values().get(19));
        assertEquals("1", values().get(8));
        assertEquals("Miles Davis", values().get(21));
        assertEquals("Kind of Blue", values().get(22));
        assertEquals("So What", values().get(23));
        assertEquals("Jazz Radio", values().get(15));
        assertEquals("http://127.0.0.1/jazz.png", host.imageUrls.get("AlbumArt"));

        Rig.await(() -> "lue in Green (".equals(values().get(20)));
        set(7, "0");
        // After a pause, object 24 shows dashes and object 20 no longer holds the earlier window.
        Rig.await(() -> "-------------".equals(values().get(24)));
        assertNotEquals("lue in Green (", values().get(20));

        // Stopping the server makes the status reads fail, so Kitchen turns NOK and the host
        // receives that info.
        cloud.stop();
        Rig.await(() -> "Kitchen:NOK".equals(host.infos.get(7)));
        assertTrue(host.received.contains("103 device 7 info Kitchen:NOK"));
        // the failed reads keep the last volumes, and 30 s later the service is asked to recover
        assertEquals("51", values().get(3));
        assertEquals("76", values().get(19));
        // 31 s covers the 30 s after which the service logs its restart.
        Rig.run(31);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Restart !")));
    }
}
