/*
 * Talks to the Sonos cloud control API over HttpURLConnection: it runs an OAuth authorization-code
 * flow, with small HTML pages that start it, then makes JSON calls for households, groups,
 * players, volume, playback, playlists, favorites and audio clips. Every API call goes through
 * createApiConnection (bearer token and JSON content type), then sets the HTTP method, then calls
 * sendRequest, which connects, writes an optional body, reads the reply only on HTTP 200 and
 * always disconnects. Read calls parse the reply with Gson into the nested model classes. Command
 * calls hand the reply to checkResponse, which counts only a body starting with "{}" as success.
 * The class holds no state besides the two endpoint roots, so callers pass the token on every
 * call, and among the package-visible methods only refreshAccessToken lets an IOException reach
 * its caller.
 */
package com.sytavik.sytavik_sonos;

import android.util.Base64;

import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WebPages {
    /**
     * The logger is fetched with an empty name, so every message is prefixed with TAG_Class to
     * show where it came from.
     */
    private static final Logger Logger       = LoggerFactory.getLogger("");
    private static final String TAG_Class    = "WebPages : ";

    // The hosts are settings, whose defaults are Sonos' own
    private static final String BASE_URL = System.getProperty("sonos.api.host", "https://api.ws.sonos.com") + "/control/api/v1";
    /**
     * Both roots are read from system properties once, when the class loads, so setting a property
     * after first use has no effect. BASE_URL gets the API version path appended, and LOGIN_URL
     * gets the OAuth path.
     */
    private static final String LOGIN_URL = System.getProperty("sonos.login.host", "https://api.sonos.com") + "/login/v3/oauth";

    // helper method: get Auth code from ClientID and CLientSecret
    private static String setAuth(String client_id, String client_secret) {
        // Builds the HTTP Basic credential from id and secret joined by a colon. For example,
        // "a:b" encodes to "YTpi", which gives the header "Basic YTpi".
        String ret = client_id + ":" + client_secret;
        // NO_WRAP keeps Base64 from adding line breaks, which would otherwise end up inside the
        // header value.
        return "Basic " + new String(Base64.encode(ret.getBytes(), Base64.NO_WRAP));
    }

    /**
     * Success rule for command calls: true only when the reply body begins with "{}". A null reply
     * (non-200 status) is logged as info, and any other body is logged as an error together with
     * the URL. Both of these return false.
     */
    private static boolean checkResponse(StringBuilder ret, String url) {
        if (ret != null ) {
            // readStream appends a newline after each line, so an empty JSON object arrives as
            // "{}\n". That is why the check uses startsWith rather than equals.
            if (ret.toString().startsWith("{}")) {
                return true;
            } else {
                Logger.error(TAG_Class + "Error return:{}  by url:{}", ret , url);
            }
        } else {
            Logger.info(TAG_Class + "response == null by url:{}",url);
        }
        return false;
    }

    //helpermethod: read a stream into a string
    private static StringBuilder readStream(InputStream in) {
        // Joins the lines back together, each followed by "\n", and reads with the platform
        // default charset. On an IOException it logs the error and returns whatever was read up to
        // that point instead of throwing.
        StringBuilder ret = new StringBuilder(1048575);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String nextLine = "";
            while ((nextLine = reader.readLine()) != null) {
                ret.append(nextLine);
                ret.append("\n");
            }
            reader.close();
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return ret;
    }

    //helpermethod: send  content to a connection and return response; a failed connection throws
    private static StringBuilder sendRequest(HttpURLConnection conn, String content) throws IOException {
        // Stays null unless the status is exactly 200. Any other status returns null without an
        // exception, so callers must treat null as a refusal by the server. The content must not
        // be null, because it is compared with equals.
        StringBuilder ret = null;
        try {
            // The read timeout is 10 seconds and the connect timeout is 15 seconds. Output is
            // enabled only for a non-empty body, so GET calls and body-less POSTs (play, skip)
            // write nothing.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            // doOutput only when there is content to send
            // doInput for the  stream from the connection
            conn.setDoOutput(!content.equals(""));
            conn.setDoInput(true);

            // Starts the query
            conn.connect();
            // The body is written after connect and before getResponseCode. Asking for the
            // response code first would send the request without a body.
            if (!content.equals("")) {
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = content.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
            }
            // Only HTTP_OK is read. Other 2xx codes are treated the same as errors here.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ret = readStream(conn.getInputStream());
            }
        } catch (IOException e) {
            Logger.error(TAG_Class + "SendRequest:  Output length:" + content.length() + " Exeption:" + e.getMessage());
            // The exception is rethrown after logging, so each public caller decides whether to
            // swallow it or pass it on.
            throw e;
        } finally {
            // Runs on success, on a non-200 status and on an exception alike, so no connection is
            // left open.
            conn.disconnect();
        }
        return ret;
    }

    /**
     * Opens the html element and a complete head. The body comes from buildRoot or buildFinal, and
     * buildFooter closes html, so a page is assembled as header plus body plus footer.
     */
    static StringBuilder buildHeader(String language) {
        StringBuilder ret = new StringBuilder(1048575);
        // The language code is inserted as given into the lang attribute. Because of the base href
        // "/", the relative angular and css paths resolve from the server root.
        return ret.append("<!DOCTYPE html>")
                .append(String.format(Locale.US, "<html lang=\"%s\">", language))
                .append("<head>")
                .append("<meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append("<base href=\"/\">")
                .append("<link rel=\"stylesheet\" href=\"angular/angular-material.min.css\">")
                .append("<script src=\"angular/angular.min.js\"></script>")
                .append("<script src=\"angular/angular-animate.min.js\"></script>")
                .append("<script src=\"angular/angular-aria.min.js\"></script>")
                .append("<script src=\"angular/angular-messages.min.js\"></script>")
                .append("<script src=\"angular/angular-material.min.js\"></script>")
                .append("<link rel=\"stylesheet\" href=\"sytavik.css\">")
                .append("</head>\n");
    }

    /**
     * Closes the html element that buildHeader leaves open.
     */
    static StringBuilder buildFooter() {
        StringBuilder ret = new StringBuilder(1048575);
        return ret.append("</html>");
    }

    /**
     * When not authorized, shows a link that leads to the route that starts authorization.
     * Otherwise it shows only a fixed notice.
     */
    static StringBuilder buildRoot(String urlbase, String label, boolean isAutorized) {
        StringBuilder ret = new StringBuilder(1048575);
        ret.append("<body><div><h1>SONOS</h1><br>");
        if (isAutorized) {
            ret.append("already authorized");
        } else {
            // The link target is urlbase and label joined by a slash. For example, "/sonos" and
            // "auth" give href "/sonos/auth".
            ret.append(String.format(Locale.US, "<a href=\"%s/%s\">Authorize</a>", urlbase, label));
        }
        return ret.append("<br></div></body>");
    }

    /**
     * Builds the authorize URL the browser is sent to. The doubled %% survive String.format as
     * single %, so the scheme and host stay URL-encoded while urlbase is appended as is. For
     * example, port 8080 and "/sonos" give redirect_uri=http%3A%2F%2Flocalhost%3A8080/sonos. OAuth
     * requires this value to match the redirect_uri later sent by receiveAccessToken.
     */
    static String buildRequest(int httpport, String clientID, String state, String urlbase) {
        return String.format(Locale.US,LOGIN_URL + "/authorize?client_id=%s&response_type=code&state=%s&scope=playback-control-all&redirect_uri=http%%3A%%2F%%2Flocalhost%%3A%d%s", clientID, state, httpport, urlbase);
    }

    /**
     * Shows the success message for "de" and "en" only. Any other language code leaves the div
     * empty apart from the heading.
     */
    static StringBuilder buildFinal(String language) {
        StringBuilder ret = new StringBuilder(1048575);
        ret.append("<body><div><h1>SONOS</h1><br>");
        switch (language){
            case "de":
                ret.append("Sie sind jetzt angemeldet.");
                break;
            case "en":
                ret.append("You are authorized and the plugin can be used.");
                break;
        }
        return ret.append("</div></body>");
    }

    // web page: get the Auth token, parm from url by the Auth GET
    static AccessToken receiveAccessToken(String code, String client_id, String client_secret,int httpport,String urlbase) {
        // Trades the authorization code for tokens. It returns null on a non-200 reply or on any
        // IOException, since that exception is logged and not rethrown.
        AccessToken ret = null;
        try {
            URL url = new URL(LOGIN_URL + "/access");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // the url need our ClientID and the Autorisation String from ClientID:CleintSecret
            conn.setRequestProperty("Authorization", setAuth(client_id, client_secret));
            conn.setRequestMethod("POST");
            // we send form data
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            // send the command
            StringBuilder ktoken = sendRequest(conn, String.format(Locale.US,"grant_type=authorization_code&code=%s&redirect_uri=http%%3A%%2F%%2Flocalhost%%3A%d%s", code, httpport, urlbase));
            // got the token and analyze it
            if (ktoken != null) {
                // Gson fills only the AccessToken fields whose names match keys in the reply. Keys
                // that are absent leave null or 0.
                ret = AccessToken.fromJson( ktoken.toString());
                Logger.info(TAG_Class + "Return Info von SendRequest get Token received");
            } else {
                Logger.error(TAG_Class + "no AccessToken");
            }
         } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return ret;
    }

    // web page: get the new Token with the refresh Token, the client and client_secret; throws when Sonos is not reached
    static AccessToken refreshAccessToken(String refreshToken, String client_id, String client_secret) throws IOException {
        // Unlike receiveAccessToken, this rethrows IOException, so a caller can tell a network
        // failure (exception) from a refresh the server refused (null return).
        AccessToken ret = null;
        try {
            URL url = new URL(LOGIN_URL + "/access");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // send the login authentification
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            conn.setRequestProperty("Authorization", setAuth(client_id, client_secret));

            // The form body carries the refresh token. Client authentication goes in the Basic
            // header set above, not in the body.
            StringBuilder ktoken = sendRequest(conn,   String.format(Locale.US,"grant_type=refresh_token&refresh_token=%s", refreshToken));
            // got info and analyze it
            if (ktoken != null) {
                ret = AccessToken.fromJson(ktoken.toString());
            }

        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
            throw e;
        }
        return ret;
    }

    /**
     * Returns an unconnected connection. The caller must call setRequestMethod before sendRequest
     * connects, because HttpURLConnection refuses to change the method once connected.
     */
    private static HttpURLConnection createApiConnection(String urlpath, String token) throws IOException {
        URL url = new URL(urlpath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty  ("Content-Type", "application/json");
        conn.setRequestProperty  ("Authorization", "Bearer " + token);
        return conn;
    }

    // web page: get all households, token parm
    static Households receiveHouseholds( String token) {
        // Returns null when the status is not 200 or the request fails. An empty household list
        // from the server still yields a non-null object.
        Households ret = null;
        try {
            HttpURLConnection conn = createApiConnection(BASE_URL + "/households", token);
            conn.setRequestMethod("GET");
            StringBuilder res = sendRequest(conn,"");
            // got info and analyze it
            if (res != null) {
                ret = Households.fromJson( res.toString());
            } else {
                Logger.error(TAG_Class + "no Households");
            }
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return ret;
    }

    // web page: get all groups and players of a household, token and householdId parms
    static GroupsPlayers receiveGroupsPlayers( String token, String householdId) {
        // The household id is placed into the path unchanged.
        GroupsPlayers ret = null;
        try {
            HttpURLConnection conn = createApiConnection(String.format(Locale.US, BASE_URL + "/households/%s/groups", householdId), token);
            conn.setRequestMethod("GET");
            StringBuilder res = sendRequest(conn,"");
            // got info and analyze it
            if (res != null) {
                ret =  GroupsPlayers.fromJson( res.toString());
                // The parsed players and groups get this household id assigned to them, so code
                // that later holds only a Player or Group can still address its household.
                for (Player n: ret.players) n.household   = householdId;
                for (Group n: ret.groups)  n.household    = householdId;
            }
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return ret;
    }

    // web page: Playervolume: Mute the Speaker, token, playerId and mute=true or unmute parm
    static boolean setPlayerMute( String token, String playerId, boolean mute) {
        try {
            String url = String.format(Locale.US, BASE_URL + "/players/%s/playerVolume/mute", playerId);
            HttpURLConnection conn = createApiConnection(url, token);
            conn.setRequestMethod("POST");
            // The boolean is formatted with %b. For example, mute=true sends { "muted":true }.
            StringBuilder res = sendRequest(conn, String.format(Locale.US, "{ \"muted\":%b }",mute));
            // True only when the reply starts with "{}". See checkResponse.
            return checkResponse(res, url);
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return false;
    }

    // web page: Playervolume: set the volume of a speaker, token, playerId and volume parm
    static boolean setPlayerVolume( String token, String playerId, int volume) {
        try {
            String url = String.format(Locale.US, BASE_URL + "/players/%s/playerVolume", playerId);
            HttpURLConnection conn = createApiConnection(url, token);
            conn.setRequestMethod("POST");
            // The volume is sent unchanged, with no range check here. For example, 25 sends {
            // "volume":25 }.
            StringBuilder res = sendRequest(conn, String.format(Locale.US, "{ \"volume\":%d }",volume));
            return checkResponse(res, url);
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return false;
    }

    // web page: Playervolume: change the volume of a speaker relatively, token, playerId and volume delta parm
    static boolean setPlayerVolumeRelative( String token, String playerId, int volume) {
        try {
            String url = String.format(Locale.US, BASE_URL + "/players/%s/playerVolume/relative", playerId);
            HttpURLConnection conn = createApiConnection(url, token);
            conn.setRequestMethod("POST");
            // The delta may be negative. For example, -5 sends { "volumeDelta":-5 }, which lowers
            // the current volume by 5.
            StringBuilder res = sendRequest(conn,  String.format(Locale.US, "{ \"volumeDelta\":%d }",volume));
            return checkResponse(res, url);
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return false;
    }

    // web page: Playervolume: GET the volume of a speaker, token and playerId parm
    static Volume getPlayerVolume(String token, String playerId) {
        // Returns null when the status is not 200 or the request fails. Otherwise it returns the
        // parsed volume, muted and fixed values.
        Volume ret = null;
        try {
            HttpURLConnection conn = createApiConnection(String.format(Locale.US, BASE_URL + "/players/%s/playerVolume", playerId), token);
            conn.setRequestMethod("GET");
            StringBuilder res = sendRequest(conn,"");
            // got info and analyze it
            if (res != null) {
                ret = Volume.fromJson( res.toString());
            }
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return ret;
    }

    // web page: Groupvolume: Mute the group, token, groupId and mute=true or unmute parm
    static boolean setGroupMute( String token, String groupId, boolean mute) {
        try {
            String url = String.format(Locale.US, BASE_URL + "/groups/%s/groupVolume/mute", groupId);
            HttpURLConnection conn = createApiConnection(url, token);
            conn.setRequestMethod("POST");
            // Same body format as setPlayerMute, sent to the group endpoint.
            StringBuilder res = sendRequest(conn,String.format(Locale.US, "{ \"muted\":%b }",mute));
            return checkResponse(res, url);
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return false;
    }

    // web page: Groupvolume: set the volume of a group, token, groupId and volume parm
    static boolean setGroupVolume( String token, String groupId, int volume) {
        try {
            String url = String.format(Locale.US, BASE_URL + "/groups/%s/groupVolume", groupId);
            HttpURLConnection conn = createApiConnection(url, token);
            conn.setRequestMethod("POST");
            // Same body format as setPlayerVolume, sent to the group endpoint.
            StringBuilder res = sendRequest(conn,String.format(Locale.US, "{ \"volume\":%d }",volume));
            return checkResponse(res, url);
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return false;
    }

    // web page: Groupvolume: change the volume of a group relatively, token, groupId and volume delta parm
    static boolean setGroupVolumeRelative( String token, String groupId, int volume) {
        try {
            String url = String.format(Locale.US, BASE_URL + "/groups/%s/groupVolume/relative", groupId);
            HttpURLConnection conn = createApiConnection(url, token);
            conn.setRequestMethod("POST");
            // Same body format as setPlayerVolumeRelative, sent to the group endpoint. For
            // example, -5 sends { "volumeDelta":-5 }.
            StringBuilder res = sendRequest(conn, String.format(Locale.US, "{ \"volumeDelta\":%d }",volume));
            return checkResponse(res, url);
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return false;
    }

    // web page: Groupvolume: GET the volume of a group, token and groupId parm
    static Volume getGroupVolume(String token, String groupId) {
        // Returns null when the status is not 200 or the request fails.
        Volume ret = null;
        try {
            HttpURLConnection conn = createApiConnection(String.format(Locale.US, BASE_URL + "/groups/%s/groupVolume", groupId), token);
            conn.setRequestMethod("GET");
            StringBuilder res = sendRequest(conn,"");
            // got info and analyze it
            if (res != null) {
                ret = Volume.fromJson( res.toString());
            }
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return ret;
    }

    // web page: Build a group with playerids and start playing, token, householdId and playerIds array parm
    static Group createGroup(String token, String householdId, String[] playerIds) {
        Group ret = null;
        try {
            HttpURLConnection conn = createApiConnection(String.format(Locale.US, BASE_URL + "/households/%s/groups/createGroup", householdId), token);
            conn.setRequestMethod("POST");
            StringBuilder str = new StringBuilder();
            int i =0;
            // Joins the ids as quoted strings with ", " between them. For example, ["a","b"] gives
            // "a", "b", and an empty array gives an empty list.
            for (String s:playerIds){
                if (i>0) str.append(", ");
                str.append('"');str.append(s);str.append('"');
                i++;
            }
            // For the ids above this produces { "playerIds": [ "a", "b" ] }. The ids are inserted
            // without escaping.
            String json = String.format(Locale.US, "{ \"playerIds\": [ %s ] }",str);
            Logger.info(json);
            StringBuilder res = sendRequest(conn, json);
            // got info and analyze it
            if (res != null) {
                Logger.info(res.toString());
                ret = GroupJson.fromJson(res.toString()).group;
                // The reply is unwrapped from its "group" key, and the household is set here
                // because the parsing does not fill it from this request.
                ret.household = householdId;
                // Playback is started on the new group right after creation. The boolean result of
                // play is ignored, so the group is returned even if playback did not start.
                play(token,ret.id,true);
            }
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return ret;
    }

    // web page: set the players of a group, token, groupId and playerIds array parm
    static Group setGroupMembers(String token, String groupId, String[] playerIds) {
        Group ret = null;
        try {
            HttpURLConnection conn = createApiConnection(String.format(Locale.US, BASE_URL + "/groups/%s/groups/setGroupMembers", groupId), token);
            conn.setRequestMethod("POST");
            StringBuilder str = new StringBuilder();
            int i =0;
            // Builds the same quoted, comma-separated id list as createGroup.
            for (String s:playerIds){
                if (i>0) str.append(", ");
                str.append('"');str.append(s);str.append('"');
                i++;
            }
            String json = String.format(Locale.US, "{ \"playerIds\": [ %s ] }",str);
            StringBuilder res = sendRequest(conn, json);
            // got info and analyze it
            if (res != null) {
                ret = GroupJson.fromJson( res.toString()).group;
            }
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return ret;
    }

    // web page: GET the playbackstatus of the group, token and groupId parm
    static Playback.Status getGroupPlaybackStatus(String token, String groupId) {
        Playback.Status ret = null;
        try {
            HttpURLConnection conn = createApiConnection(String.format(Locale.US, BASE_URL + "/groups/%s/playback", groupId), token);
            conn.setRequestMethod("GET");
            StringBuilder res = sendRequest(conn,"");
            // got info and analyze it
            if (res != null) {
                ret = Playback.Status.fromJson( res.toString());
                // Derives the play flag from the state string. Only "PLAYBACK_STATE_PLAYING" gives
                // true, and any other state, such as paused or buffering, gives false.
                ret.play = ret.playbackState.equals("PLAYBACK_STATE_PLAYING");
            }
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return ret;
    }

    // web page: set shuffle playmode of the group, token, groupId and on parm
    static boolean setGroupPlayModeShuffle( String token, String groupId, boolean on) {
        try {
            // The body carries only the shuffle key. For example, on=false sends {"playModes": {
            // "shuffle": false} }.
            String url = String.format(Locale.US, BASE_URL + "/groups/%s/playback/playMode", groupId);
            HttpURLConnection conn = createApiConnection(url, token);
            conn.setRequestMethod("GET");
            // test of a good answer
            StringBuilder res = sendRequest(conn, "{\"playModes\": { \"shuffle\": " + on + "} }");
            return checkResponse(res, url);
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return false;
    }

    // web page: set repeat playmode of the group, token, groupId and on parm
    static boolean setGroupPlayModeRepeat( String token, String groupId, boolean on) {
        try {
            // The body carries only the repeat key. For example, on=true sends {"playModes": {
            // "repeat": true} }.
            String url = String.format(Locale.US, BASE_URL + "/groups/%s/playback/playMode", groupId);
            HttpURLConnection conn = createApiConnection(url, token);
            conn.setRequestMethod("GET");
            // test of a good answer
            StringBuilder res = sendRequest(conn, "{\"playModes\": { \"repeat\": " + on + "} }");
            return checkResponse(res, url);
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return false;
    }

    /**
     * Holds the token reply. expires_in is whatever number the server sends, and refresh_token is
     * what refreshAccessToken needs later.
     */
    static class AccessToken{
        String access_token;
        String token_type;
        String scope; // playback-control-all
        String refresh_token;
        int expires_in;

        /**
         * Builds a new Gson each time. Fields are matched to JSON keys by their exact names.
         */
        static AccessToken fromJson(String gsonString) {
            return new GsonBuilder().create().fromJson(gsonString, AccessToken.class);
        }

        /**
         * Writes the same field names that fromJson reads, so fromJson(toJson()) gives back an
         * equal set of values.
         */
        String toJson() {
            return new GsonBuilder().create().toJson(this);
        }
    }

    static class Household{
        String id;

    }

    /**
     * Wraps a reply whose top-level "households" key holds the array.
     */
    static class Households {
        Household[] households;

        static Households fromJson(String gsonString) {
            return new GsonBuilder().create().fromJson(gsonString, Households.class);
        }

        /**
         * Copies the array into a new mutable ArrayList, so adding to or removing from the list
         * does not touch the array.
         */
        ArrayList<Household> toArray() {
            return new ArrayList<>(Arrays.asList(households));
        }
    }

    static class Player{
        String id;
        String icon;
        String name;
        String apiVersion;
        String minApiVersion;
        String[] capabilities;
        String softwareVersion;
        String websocketUrl;
        String[] deviceIds;
        /**
         * Not set by parsing in receiveGroupsPlayers, which assigns it afterwards.
         */
        String household;
    }

    /**
     * household is filled in by receiveGroupsPlayers or createGroup after parsing.
     */
    static class Group{
        String coordinatorId;
        String id;
        String household;
        String name;
        String[] playerIds;
        String playbackState;

    }

    /**
     * Holds the parsed reply of receiveGroupsPlayers: the groups and players of one household.
     */
    static class GroupsPlayers {
        Group[] groups;
        Player[] players;

        static GroupsPlayers fromJson(String gsonString) {
            return new GsonBuilder().create().fromJson(gsonString, GroupsPlayers.class);
        }

        ArrayList<Player> toPlayerArray() {
            return new ArrayList<>(Arrays.asList(players));
        }
        ArrayList<Group> toGroupArray() {
            return new ArrayList<>(Arrays.asList(groups));
        }
        /**
         * Returns the group names in array order. Players are not included.
         */
        ArrayList<String> getNameArray() {
            ArrayList<String> ret = new ArrayList<>();
            for (Group  g:groups) {
                ret.add(g.name);
            }
            return ret;
        }
        /**
         * Appends a comma after every name, including the last. For example, groups "A" and "B"
         * give "A,B,", and no groups give "".
         */
        String getNameString() {
            StringBuilder  ret = new StringBuilder();
            for (Group  g:groups) {
                ret.append(g.name);
                ret.append(",");
            }
            return ret.toString();
        }

        /**
         * Compares the argument with each player's id field, not its name. It returns the first
         * match or null.
         */
        Player getPlayer(String name) {
            for ( Player i: players ) {
                if (i.id.equals(name)) {
                    return i;
                }
            }
            return null;
        }

    }

    /**
     * Unwraps replies of the form {"group": {...}}, as returned by createGroup and
     * setGroupMembers.
     */
    static class GroupJson{
       Group group;

        static GroupJson fromJson(String gsonString) {
            return new GsonBuilder().create().fromJson(gsonString, GroupJson.class);
        }

    }

    /**
     * Filled from the player or group volume replies. Keys that are absent leave 0 or false.
     */
    static class Volume {
        int volume;
        boolean muted;
        boolean fixed;
        boolean error;

        static Volume fromJson(String gsonString) {
            return new GsonBuilder().create().fromJson(gsonString, Volume.class);
        }

    }

    /**
     * Groups the shapes of the playback and metadata replies. Only Status and Metadata have their
     * own parsers.
     */
    static class Playback {
        static class Service{
            String name;
            String id;
            String imageUrl;
        }

        static class MusicObjectId{
            String serviceId;
            String objectId;
            String accountId;
        }

        static class Artist {
            String name;
            MusicObjectId id;
            String imageUrl;
            String[] tags;
        }

        static class Album {
            String name;
            MusicObjectId id;
            String imageUrl;
            Artist artist;
            String[] tags;
        }

        class Track {
            String name;
            MusicObjectId id;
            int durationMillis;
            int trackNumber;
            float replayGain;
            String imageUrl;
            String type;
            Artist artist;
            Album  album;
            boolean canCrossfade;
            boolean canSkip;
            String[] tags;
            Service service;
        }

        static class Container {
            String name;
            MusicObjectId id;
            String type;
            Service service;
            String imageUrl;
            String[] tags;
        }

        class Item{
            String id;
            Track track;
            boolean deleted;
            Policies policies;
        }

        static class Metadata{
            Container container;
            Item currentItem;
            Item nextItem;
            String streamInfo;
            /**
             * Unlike the other parsers, this catches any parse exception and returns an empty
             * Metadata with all fields null. A malformed body therefore never yields null from
             * here.
             */
            static Metadata fromJson(String gsonString) {
                Metadata ret;
                try {
                    ret = new GsonBuilder().create().fromJson(gsonString,  Metadata.class);
                } catch(Exception e) {
                    Logger.error(TAG_Class + " 2.fromJson  e:"+ e.getMessage());
                    ret = new Metadata();
                }
                return ret;
            }
        }

        static class Policies {
            boolean canSkip;
            boolean canSkipBack;
            boolean canSeek;
            boolean canResume;
            boolean isVisible;
            boolean canCrossfade;
            boolean canSkipToItem;
        }

        static class PlayModes{
            boolean shuffle;
            boolean crossfade;
            boolean repeat;
            boolean repeatOne;
        }

        /**
         * Parsed from the group playback reply.
         */
        static class Status {
            String itemId;
            int positionMillis;
            // e.g. PLAYBACK_STATE_PLAYING
            String playbackState;
            String previousItemId;
            int previousPositionMillis;
            String queueVerion;
            boolean isDucking;

            PlayModes playModes;

            // true when playbackState is PLAYBACK_STATE_PLAYING
            boolean play;

            /**
             * Leaves play false unless the JSON has a "play" key. getGroupPlaybackStatus sets it
             * from playbackState after parsing.
             */
            static Status fromJson(String gsonString) {
                return new GsonBuilder().create().fromJson(gsonString, Status.class);
            }
        }

    }

    /**
     * One favorite of a household. Its id is what loadFavorite sends.
     */
    static class Favorite{
       String description;
       String id;
       String name;
       String imageUrl;
    }

    /**
     * Wraps a reply whose "items" key holds the favorites, next to a version string.
     */
    static class Favorites  {
        Favorite[] items;
        String version;

        static Favorites fromJson(String gsonString) {
            return new GsonBuilder().create().fromJson(gsonString, Favorites.class);
        }
    }
    /**
     * Parses a reply shape that has a success flag plus the household and group ids.
     */
    static class LoadPlaylist {
        boolean success;
        String type;
        String response;
        String namespace;
        String householdId;
        String groupId;

        static LoadPlaylist fromJson(String gsonString) {
            return new GsonBuilder().create().fromJson(gsonString, LoadPlaylist.class);
        }
    }

    static class PlayList {
        String id;
        String name;
        String type;
        int trackCount;
    }
    /**
     * Wraps a reply whose "playlists" key holds the list. The id of each entry is what
     * loadPlaylist sends.
     */
    static class PlayLists {
        String version;
        PlayList[] playlists;

        static PlayLists fromJson(String gsonString) {
            return new GsonBuilder().create().fromJson(gsonString, PlayLists.class);
        }
    }

    /**
     * Sends an empty POST, so sendRequest writes no body. It is true only when the reply starts
     * with "{}".
     */
    static boolean play(String token, String groupId, boolean play) {
        try {
            // The last path segment is chosen from the flag. For example, play=false with group G
            // gives .../groups/G/playback/pause.
            String url = String.format(Locale.US, BASE_URL + "/groups/%s/playback/%s", groupId, play ? "play" : "pause");
            HttpURLConnection conn = createApiConnection(url, token);
            conn.setRequestMethod("POST");
            StringBuilder res = sendRequest(conn,"");
            return checkResponse(res, url);
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return false;
    }

    /**
     * next=true posts to skipToNextTrack and false posts to skipToPreviousTrack, each with an
     * empty body.
     */
    static boolean skip(String token, String groupId, boolean next) {
        try {
            String url = String.format(Locale.US, BASE_URL + "/groups/%s/playback/%s", groupId, next ? "skipToNextTrack" : "skipToPreviousTrack");
            HttpURLConnection conn = createApiConnection(url, token);
            conn.setRequestMethod("POST");
            StringBuilder res = sendRequest(conn,"");
            return checkResponse(res, url);
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return false;
    }

    // play an audio clip on a player; without clipUrl the default clip is used, volume only when > 0
    static void loadAudioClip(String token, String playerId, String clipUrl, int volume){
        // Returns nothing. Success and failure are only logged, and an IOException is swallowed.
        try {
            HttpURLConnection conn = createApiConnection(String.format(Locale.US, BASE_URL + "/players/%s/audioClip", playerId), token);
            conn.setRequestMethod("POST");
            // The JSON is built piece by piece. For example, clip URL U and volume 30 give {
            // "name":"sytaVik", "appId": "com.sytavik.app", "streamUrl":"U", "clipType": "CUSTOM",
            // "volume":30 }.
            String output = "{ \"name\":\"sytaVik\", \"appId\": \"com.sytavik.app\"";
            if (clipUrl != null && !clipUrl.isEmpty()) {
                output += ", \"streamUrl\":\"" + clipUrl + "\", \"clipType\": \"CUSTOM\"";
            }
            // A volume of 0 or below leaves the key out, so the server picks the volume.
            if (volume > 0){
                output += ", \"volume\":" + volume;
            }
            output += " }";
            // A null result here means a non-200 status, and the error log then includes the
            // connection and the body that was sent.
            StringBuilder res = sendRequest(conn, output);
            if (res != null) {
                Logger.info(TAG_Class + "response play Clip: " + res);
            } else {
                Logger.error(TAG_Class + "error at play Clip url: "+ conn + "   outout: response play Clip: " + output);
            }
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
   }

    /**
     * Returns null when the status is not 200 or the request fails.
     */
    static PlayLists getPlaylists( String token, String householdId) {
        try {
            HttpURLConnection conn = createApiConnection(String.format(Locale.US, BASE_URL + "/households/%s/playlists", householdId), token);
            conn.setRequestMethod("GET");
            StringBuilder res = sendRequest(conn,"");
            if (res != null) {
                return PlayLists.fromJson( res.toString());
            }
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return null;
    }
    /**
     * Replaces the group's queue with the playlist. playOnCompletion is always true, so playback
     * starts once the load completes.
     */
    static boolean loadPlaylist(String token, String groupId, String playlistId) {
        try {
            String url = String.format(Locale.US, BASE_URL + "/groups/%s/playlists", groupId);
            HttpURLConnection conn = createApiConnection(url, token);
            conn.setRequestMethod("POST");
            // For example, playlist id 7 sends { "playlistId":"7","action":"REPLACE",
            // "playOnCompletion":true }.
            StringBuilder res = sendRequest(conn,String.format(Locale.US, "{ \"playlistId\":\"%s\",\"action\":\"REPLACE\", \"playOnCompletion\":%b }", playlistId, true));
            return checkResponse(res, url);
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return false;
    }

    /**
     * Returns null after an IOException and also when the status is not 200.
     */
    static Favorites getFavorites( String token, String householdId) {
        try {
            HttpURLConnection conn = createApiConnection(String.format(Locale.US, BASE_URL + "/households/%s/favorites", householdId), token);
            conn.setRequestMethod("GET");
            StringBuilder res = sendRequest(conn,"");
            // got info and analyze it
            if (res != null) {
                return Favorites.fromJson( res.toString());
            }
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
            return null;
        }
        return null;
    }
    /**
     * Loads a favorite into the group and starts playback, since playOnCompletion is always true.
     * It is true only when the reply starts with "{}".
     */
    static boolean loadFavorite(String token, String groupId, String favoriteId) {
        try {
            String url = String.format(Locale.US, BASE_URL + "/groups/%s/favorites", groupId);
            HttpURLConnection conn = createApiConnection(url, token);
            conn.setRequestMethod("POST");
            // For example, favorite id 3 sends { "favoriteId":"3", "playOnCompletion":true }.
            StringBuilder res = sendRequest(conn, String.format(Locale.US,"{ \"favoriteId\":\"%s\", \"playOnCompletion\":%b }", favoriteId, true));
            return checkResponse(res, url);
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return false;
    }

    /**
     * Returns null on a non-200 status or an IOException. A body that fails to parse instead gives
     * an empty Metadata.
     */
    static Playback.Metadata getPlaybackMetaDataStatus(String token, String groupId) {
        try {
            HttpURLConnection conn = createApiConnection(String.format(Locale.US, BASE_URL + "/groups/%s/playbackMetadata", groupId), token);
            conn.setRequestMethod("GET");
            StringBuilder res = sendRequest(conn,"");
            // got info and analyze it
            if (res != null) {
                return Playback.Metadata.fromJson( res.toString());
            }
        } catch (IOException e) {
            Logger.error(TAG_Class + e.getMessage());
        }
        return null;
    }

}
