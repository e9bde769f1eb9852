package com.sytavik.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Sonos cloud: the sign-in (login/v3/oauth) and the Control API (control/api/v1),
 * a plain HTTP server on 127.0.0.1 that WebPages reaches through the settings sonos.login.host and
 * sonos.api.host. Its authorize page approves at once: it sends the browser back to the redirect_uri
 * with a code and the state. The access path trades a code or a refresh token for a token. The
 * Control API paths that WebPages uses work on the household read from sonos-household.json:
 * commands change it and answer {}, reads return it; a call without an issued bearer token is
 * refused with 401. While down is set, it closes each connection unanswered, as an unreachable
 * host would.
 */
public class SonosCloud {
    public static class Track { public String name, artist, album; }
    public static class Item { public String id, name, description, imageUrl, streamInfo; public List<Track> tracks; }
    public static class Player { public String id, name; public int volume; public boolean muted; public List<String> clips = new ArrayList<>(); }
    public static class Group {
        public String id, name, coordinatorId, playbackState, source;
        public List<String> playerIds;
        public int volume, track;
        public boolean muted, shuffle, repeat;
    }
    public static class Household { public String id; public List<Player> players; public List<Group> groups; public List<Item> favorites, playlists; }
    private static class Data { List<Household> households; }

    private static final Gson GSON = new Gson();
    private final HttpServer server;
    private final Data data;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>();
    public final Set<String> refreshTokens = new HashSet<>();
    private int issued;
    public int expiresIn = 86400;
    public int refreshes;
    /** The path of the last request that was closed unanswered while down. */
    public volatile String lastDropped;
    public volatile boolean down;

    /** Starts on the port of the setting sonos.api.host (http://127.0.0.1:PORT). */
    public SonosCloud() throws IOException {
        data = GSON.fromJson(new InputStreamReader(SonosCloud.class.getResourceAsStream("/sonos-household.json"),
                StandardCharsets.UTF_8), Data.class);
        int port = URI.create(System.getProperty("sonos.api.host", "http://127.0.0.1:9010")).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public Household household() {
        return data.households.get(0);
    }

    public Player player(String name) {
        return household().players.stream().filter(p -> p.name.equals(name)).findFirst().orElse(null);
    }

    /** The group that holds the named player. */
    public Group groupOf(String playerName) {
        String id = player(playerName).id;
        return household().groups.stream().filter(g -> g.playerIds.contains(id)).findFirst().orElse(null);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        if (down) {
            lastDropped = ex.getRequestURI().getPath();
            ex.close();
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/login/v3/oauth/authorize")) {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                String code = "code-" + (++issued);
                codes.add(code);
                ex.getResponseHeaders().add("Location", q.get("redirect_uri") + "?state=" + q.get("state") + "&code=" + code);
                reply(ex, 302, "");
            } else if (path.equals("/login/v3/oauth/access")) {
                Map<String, String> f = form(body);
                // No client credentials are checked here, whereas the Sonos token endpoint
                // requires the client's key and secret in a Basic Authorization header.
                boolean granted = "authorization_code".equals(f.get("grant_type")) ? codes.remove(f.get("code"))
                        : "refresh_token".equals(f.get("grant_type")) && refreshTokens.contains(f.get("refresh_token"));
                if (!granted) {
                    reply(ex, 401, "{\"error\":\"invalid_grant\"}");
                    return;
                }
                if ("refresh_token".equals(f.get("grant_type"))) refreshes++;
                JsonObject t = new JsonObject();
                t.addProperty("access_token", "access-" + (++issued));
                t.addProperty("refresh_token", "refresh-" + issued);
                t.addProperty("token_type", "Bearer");
                t.addProperty("scope", "playback-control-all");
                t.addProperty("expires_in", expiresIn);
                accessTokens.add(t.get("access_token").getAsString());
                refreshTokens.add(t.get("refresh_token").getAsString());
                reply(ex, 200, t.toString());
            } else if (path.startsWith("/control/api/v1/")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !accessTokens.contains(auth.replace("Bearer ", ""))) {
                    reply(ex, 401, "{\"errorCode\":\"ERROR_NOT_AUTHORIZED\"}");
                    return;
                }
                String answer = control(path.substring("/control/api/v1/".length()).split("/"),
                        body.isEmpty() ? new JsonObject() : GSON.getAdapter(JsonObject.class).fromJson(body));
                reply(ex, answer == null ? 404 : 200, answer == null ? "{\"errorCode\":\"ERROR_RESOURCE_GONE\"}" : answer);
            } else {
                reply(ex, 404, "");
            }
        } catch (RuntimeException | IOException e) {
            reply(ex, 400, "{\"errorCode\":\"ERROR_INVALID_PARAMETER\",\"reason\":\"" + e + "\"}");
        }
    }

    /** The Control API: a path's segments and the JSON body; null for a path it does not have. */
    private String control(String[] p, JsonObject in) {
        Household hh = household();
        String what = String.join("/", Arrays.copyOfRange(p, p.length > 1 ? 2 : 1, p.length));
        if (p[0].equals("households")) {
            if (p.length == 1) return "{\"households\":[{\"id\":\"" + hh.id + "\"}]}";
            if (!p[1].equals(hh.id)) return null;
            switch (what) {
                case "groups":
                    Map<String, Object> gp = new HashMap<>();
                    gp.put("groups", hh.groups);
                    gp.put("players", hh.players);
                    return GSON.toJson(gp);
                case "groups/createGroup":
                    return "{\"group\":" + GSON.toJson(createGroup(in)) + "}";
                case "favorites":
                    return "{\"version\":\"1\",\"items\":" + GSON.toJson(hh.favorites) + "}";
                case "playlists":
                    return "{\"version\":\"1\",\"playlists\":" + GSON.toJson(hh.playlists) + "}";
            }
        } else if (p[0].equals("players")) {
            Player pl = hh.players.stream().filter(x -> x.id.equals(p[1])).findFirst().orElse(null);
            if (pl == null) return null;
            switch (what) {
                case "playerVolume":
                    // fixed is always false here, whereas a Sonos player reports whether its
                    // volume is fixed.
                    if (!in.has("volume")) return "{\"volume\":" + pl.volume + ",\"muted\":" + pl.muted + ",\"fixed\":false}";
                    pl.volume = in.get("volume").getAsInt();
                    return "{}";
                case "playerVolume/mute":
                    pl.muted = in.get("muted").getAsBoolean();
                    return "{}";
                case "playerVolume/relative":
                    pl.volume = Math.max(0, Math.min(100, pl.volume + in.get("volumeDelta").getAsInt()));
                    return "{}";
                case "audioClip":
                    pl.clips.add(in.get("streamUrl").getAsString() + (in.has("volume") ? " " + in.get("volume").getAsInt() : ""));
                    return "{\"id\":\"clip-" + pl.clips.size() + "\",\"name\":\"" + in.get("name").getAsString() + "\",\"status\":\"ACTIVE\"}";
            }
        } else if (p[0].equals("groups")) {
            Group g = hh.groups.stream().filter(x -> x.id.equals(p[1])).findFirst().orElse(null);
            if (g == null) return null;
            Item source = item(g.source);
            switch (what) {
                case "groupVolume":
                    if (!in.has("volume")) return "{\"volume\":" + g.volume + ",\"muted\":" + g.muted + ",\"fixed\":false}";
                    g.volume = in.get("volume").getAsInt();
                    return "{}";
                case "playback":
                    // positionMillis is always 0, and repeatOne and crossfade are always false,
                    // whereas Sonos reports the actual position and modes.
                    return "{\"playbackState\":\"" + g.playbackState + "\",\"positionMillis\":0,\"playModes\":{\"shuffle\":"
                            + g.shuffle + ",\"repeat\":" + g.repeat + ",\"repeatOne\":false,\"crossfade\":false}}";
                case "playback/play":
                case "playback/pause":
                    g.playbackState = what.endsWith("play") ? "PLAYBACK_STATE_PLAYING" : "PLAYBACK_STATE_PAUSED";
                    return "{}";
                case "playback/skipToNextTrack":
                    g.track = (g.track + 1) % source.tracks.size();
                    return "{}";
                case "playback/skipToPreviousTrack":
                    g.track = Math.max(0, g.track - 1);
                    return "{}";
                case "playback/playMode":
                    JsonObject modes = in.getAsJsonObject("playModes");
                    // Only shuffle and repeat are stored; any repeatOne or crossfade in the
                    // request is ignored, unlike Sonos, which applies them.
                    if (modes.has("shuffle")) g.shuffle = modes.get("shuffle").getAsBoolean();
                    if (modes.has("repeat")) g.repeat = modes.get("repeat").getAsBoolean();
                    return "{}";
                case "playbackMetadata":
                    return metadata(source, g.track);
                case "groups/setGroupMembers":
                    List<String> ids = new ArrayList<>();
                    in.getAsJsonArray("playerIds").forEach(e -> ids.add(e.getAsString()));
                    for (Group o : hh.groups) if (o != g) o.playerIds.removeAll(ids);
                    hh.groups.removeIf(o -> o.playerIds.isEmpty());
                    g.playerIds = ids;
                    return "{\"group\":" + GSON.toJson(g) + "}";
                case "favorites":
                case "playlists":
                    g.source = in.get(what.equals("favorites") ? "favoriteId" : "playlistId").getAsString();
                    g.track = 0;
                    if (in.get("playOnCompletion").getAsBoolean()) g.playbackState = "PLAYBACK_STATE_PLAYING";
                    return "{}";
            }
        }
        return null;
    }

    /** Takes the players out of their groups (dropping groups left empty) into a new, paused group. */
    private Group createGroup(JsonObject in) {
        List<String> ids = new ArrayList<>();
        in.getAsJsonArray("playerIds").forEach(e -> ids.add(e.getAsString()));
        Group old = household().groups.stream().filter(g -> g.playerIds.contains(ids.get(0))).findFirst().orElse(null);
        for (Group g : household().groups) {
            g.playerIds.removeAll(ids);
            if (!g.playerIds.isEmpty() && ids.contains(g.coordinatorId)) g.coordinatorId = g.playerIds.get(0);
        }
        household().groups.removeIf(g -> g.playerIds.isEmpty());
        Group g = new Group();
        g.playerIds = ids;
        g.coordinatorId = ids.get(0);
        g.id = ids.get(0) + ":" + (++issued);
        List<String> names = new ArrayList<>();
        for (String id : ids) household().players.stream().filter(x -> x.id.equals(id)).forEach(x -> names.add(x.name));
        g.name = String.join(" + ", names);
        g.playbackState = "PLAYBACK_STATE_PAUSED";
        g.source = old == null ? household().favorites.get(0).id : old.source;
        g.volume = old == null ? 20 : old.volume;
        household().groups.add(g);
        return g;
    }

    private Item item(String id) {
        List<Item> all = new ArrayList<>(household().favorites);
        all.addAll(household().playlists);
        return all.stream().filter(i -> i.id.equals(id)).findFirst().orElse(null);
    }

    private static String metadata(Item source, int index) {
        JsonObject m = new JsonObject();
        JsonObject container = new JsonObject();
        container.addProperty("name", source.name);
        container.addProperty("imageUrl", source.imageUrl);
        m.add("container", container);
        m.add("currentItem", trackItem(source, index));
        if (index + 1 < source.tracks.size()) m.add("nextItem", trackItem(source, index + 1));
        if (source.streamInfo != null) m.addProperty("streamInfo", source.streamInfo);
        return m.toString();
    }

    private static JsonObject trackItem(Item source, int index) {
        Track t = source.tracks.get(index);
        // a track without a name stands for an item that has no track
        if (t.name == null) return new JsonObject();
        JsonObject track = new JsonObject();
        track.addProperty("name", t.name);
        track.addProperty("imageUrl", source.imageUrl);
        JsonObject artist = new JsonObject();
        artist.addProperty("name", t.artist);
        track.add("artist", artist);
        JsonObject album = new JsonObject();
        album.addProperty("name", t.album);
        track.add("album", album);
        JsonObject item = new JsonObject();
        item.add("track", track);
        return item;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
