/*
 * An embedded NanoHTTPD server that runs an authorization-code login against a remote control API,
 * keeps the token fresh and gives other app code index-based player and group commands. A request
 * for the root without a token is redirected to the authorization URL, and the callback under
 * /authentication exchanges the code for a token that is then saved in shared preferences. A
 * background thread started by start() refreshes the token once half its lifetime has passed and
 * reloads groups and players every 20 seconds. The fair reentrant mutex serializes token refresh,
 * token replacement, the swap of the player and group lists and group edits, and after each swap
 * the known devices are mapped to list positions.
 */
package com.sytavik.sytavik_sonos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServer extends NanoHTTPD {
    private static final String TAG_Class                 = "WebServer : ";
    private static final String DIRECTORY_NAME_AUTHRESP   = "/authentication";
    private static final String DIRECTORY_NAME_ANGULAR    = "angular/";

    private static final Logger Logger = LoggerFactory.getLogger("");

    /**
     * Null until loadAccessToken or the authorization callback sets it, and set back to null when
     * a refresh returns no token.
     */
    private WebPages.AccessToken accessToken = null;
    /**
     * Time in ms at which the current token was obtained; refreshToken measures half the token
     * lifetime from this point.
     */
    private long                 accessTime = Long.MIN_VALUE;
    /**
     * Reentrancy is needed because setPlayerInGroup holds the lock while loadGroups takes it
     * again.
     */
    private final Lock           mutex        = new ReentrantLock( true );  //true damit der aufrufende thread die ehre hat :-)
    /**
     * Replaced as a whole by loadGroups; a position in this list is the group index used by the
     * commands and IDevice.
     */
    private ArrayList<WebPages.Group>  groups  = new ArrayList<>();
    /**
     * Replaced together with groups; a position in this list is the player index used by the
     * commands.
     */
    private ArrayList<WebPages.Player> players = new ArrayList<>();
    /**
     * Set through setDevices; while it is null, setDeviceIndices only logs.
     */
    private List<IDevice>              devices;

    /**
     * Player-to-group requests made through setPlayerInGroup; removeEntryInPlayerInGroup runs
     * before each push, so it holds at most one entry per player id.
     */
    private final Stack<PlayerIDGroup> stackGroup     = new Stack<>();

    /**
     * Volatile so the polling thread sees the false written by stop().
     */
    private volatile boolean        threadRun= true;

    private final AssetManager  assetManager;
    private final String            language;
    private final int               port;
    private final String            ClientKey;
    private final Context           context;
    private final String            Secret;
    /**
     * Sent as the state parameter of the authorization request; the callback is only accepted when
     * the same value comes back.
     */
    private final String            State 			  = "state_knx";

    /**
     * Pairs a player id with the group number the caller asked for; this number is not a position
     * in groups.
     */
    static class PlayerIDGroup{
       final String playerID;
       final int groupID;
       PlayerIDGroup( String playerID, int groupID ){
           this.playerID = playerID;
           this.groupID = groupID;
       }
    }

    /**
     * ClientKey and Secret are set once here and used for every authorization, code exchange and
     * refresh request; context serves preferences and toasts.
     */
    WebServer( String language, int port, AssetManager assetManager, Context context) {
        super( port );
        this.language  = language;
        this.port      = port;
        this.assetManager = assetManager;
        ClientKey      = "YOUR_CLIENT_KEY";
        Secret         = "YOUR_CLIENT_SECRET";
        this.context = context;
    }

    @Override
    public void start() throws IOException {
        super.start();
        Logger.info( TAG_Class + "Thread start" );
        Thread th = new Thread() {
            public void run() {
                Logger.info( TAG_Class + "Thread run" );
                    // A forced refresh skips the half-lifetime check; with no token loaded it only
                    // logs.
                    refreshToken( true );
                    while( threadRun ) {
                        mutex.lock();
                        refreshToken( false );
                        mutex.unlock();
                        loadGroups();
                        try {
                            Thread.sleep( 20000 );
                        } catch (InterruptedException e) {
                            Logger.error( TAG_Class + "sleep interrupted: {}", e.getMessage() );
                        }
                    }
            }
        };
        th.start();
    }

    @Override
    public void stop() {
        Logger.info(TAG_Class + "Thread stop");
        threadRun = false;
        super.stop();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        String mimeType = "text/html";

        String path = "";
        // A URI containing "?&" leaves path empty and is treated like the root; assets are looked
        // up by the lowercased path.
        if (uri.startsWith("/") && !uri.contains("?&")) {
            path = uri.substring(1).toLowerCase(); // <root>/
        }

        if (path.isEmpty()) {
            // With a token the root request falls through to the group check and the page below.
            if (accessToken == null) {
                Response response = newFixedLengthResponse(Response.Status.REDIRECT, MIME_HTML, "");
                response.addHeader("Location", WebPages.buildRequest(this.port, this.ClientKey, State, DIRECTORY_NAME_AUTHRESP));
                return response;
            }
        } else {
            if (path.endsWith(".png")) {
                mimeType = "image/png";
            } else if (path.endsWith(".jpg")) {
                mimeType = "image/jpeg";
            } else if( path.endsWith(".svg") ) {
                mimeType = "image/svg+xml";
            } else if( path.endsWith(".js") ) {
                mimeType = "text/javascript";
            } else if( path.endsWith(".css") ) {
                mimeType = "text/css";
            }
            // The uri is compared here, not path, because path has lost its leading slash and is
            // lowercased.
            if (!uri.startsWith(DIRECTORY_NAME_AUTHRESP)) {
                InputStream          inputStream = null;
                int available;
                try {
                    if( path.contains("/") && !path.startsWith(DIRECTORY_NAME_ANGULAR)) {
                        URL url = new URL(uri);
                        inputStream = url.openStream();
                    }
                    else {
                        inputStream = assetManager.open(path);
                    }
                    // The byte count reported by available() becomes the response length.
                    available = inputStream.available();
                } catch (IOException e) {
                    // The not-found response carries whatever stream was opened before the
                    // failure, so it can be null.
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, mimeType, inputStream, -1);
                }
                Response response = newFixedLengthResponse(Response.Status.OK, mimeType, inputStream, available);
                // 31536000 s is one year of public caching, given only to files under the angular
                // folder.
                if( path.contains( DIRECTORY_NAME_ANGULAR )) {
                    response.addHeader("Cache-Control", "public, max-age=31536000");
                }
                return response;
            }

            // A callback whose state does not match leaves the token as it is and goes on to the
            // group page.
            Map<String, String> parms = session.getParms();
            String state = parms.get("state");
            String code = parms.get("code");
            if( State.equals(state)) {
                Logger.info( TAG_Class + "reseivee Access Token" );
                WebPages.AccessToken token = WebPages.receiveAccessToken(code, ClientKey, Secret, port, DIRECTORY_NAME_AUTHRESP);
                if( token == null) {
                   // An exchange that yields no token ends with 403.
                   return  newFixedLengthResponse(Response.Status.FORBIDDEN, mimeType, "");
                }
                logAccessToken(token);
                saveAccessToken(token.toJson());
                Logger.info( TAG_Class + " Access Token erhalten" );
                // Token and time are set together under the lock so that the polling thread counts
                // the lifetime from now.
                mutex.lock();
                this.accessToken = token;
                this.accessTime = System.currentTimeMillis();
                mutex.unlock();
            }
        }

        // Groups are reloaded on each page request; if there are still none, for example because
        // there is no token or every household call failed, the reply is 403.
        loadGroups();
        mutex.lock();
        boolean isEmpty = this.groups.isEmpty();
        mutex.unlock();
        if( isEmpty) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, mimeType, "");
        }

        // The page is built from header, final part and footer; the mime type stays text/html
        // because root and callback paths have no file extension.
        StringBuilder sb = WebPages.buildHeader( language );

        sb.append( WebPages.buildFinal( language ) );

        sb.append( WebPages.buildFooter( ) );
        return newFixedLengthResponse(Response.Status.OK, mimeType, sb.toString());
    }

    /**
     * Expiry is now plus expires_in seconds; 1000L keeps the product in long, so expires_in 86400
     * gives a time 24 hours later.
     */
    private void logAccessToken(WebPages.AccessToken token) {
        String s = "Get Access Token ";
        s += " Ablauf nach:";
        s += DateFormat.format( "dd MMM yyyy HH:mm:ss:SSS Z", new Date(System.currentTimeMillis() + (token.expires_in * 1000L)));
        s += " Token type:" + token.token_type;
        s += "   Token scope" + token.scope;
        Logger.info( TAG_Class + "{} ---", s);
    }

    /**
     * Reads the token once without the lock, then collects players and groups from every household
     * into temporary lists; any exception is caught and logged.
     */
    private void loadGroups() {
        ArrayList<WebPages.Group>  tmpGroups   = new ArrayList<>();
        ArrayList<WebPages.Player> tmpPlayer = new ArrayList<>();
        WebPages.AccessToken token = this.accessToken;
        if( token != null ) {
            try {
                WebPages.Households hh = WebPages.receiveHouseholds(token.access_token);
                if( hh != null ) {
                    Logger.debug( TAG_Class + "Households gefunden" );
                    if (hh.households.length == 0) {
                        Logger.error(TAG_Class + "Household Anzahl = 0");
                    } else {
                        for( WebPages.Household h: hh.households){
                            WebPages.GroupsPlayers gp = WebPages.receiveGroupsPlayers(this.accessToken.access_token, h.id);
                            if( gp != null ) {
                                tmpPlayer.addAll(gp.toPlayerArray());
                                tmpGroups.addAll(gp.toGroupArray());
                                for (WebPages.Group group : gp.groups) {
                                    Logger.debug(TAG_Class + "Gruppe gefunden:{}", group.name);
                                }
                                for (WebPages.Player player : gp.players) {
                                   Logger.debug( TAG_Class + "Player gefunden:{}", player.name );
                                }
                            } else {
                                Logger.error( TAG_Class + "Groups Players  == null" );
                            }
                        }
                    }
                } else {
                    Logger.error( TAG_Class + "Household == null" );
                }
            } catch (Exception e) {
                Logger.error( TAG_Class + "Error loadGroups, e:{}", String.valueOf(e) );
            }
        } else {
            Logger.error( TAG_Class + " AccessToken == null" );
        }
        // The lists are swapped only when both are non-empty, so a failed or empty poll keeps the
        // previous lists and device indices.
        if( !tmpPlayer.isEmpty() && !tmpGroups.isEmpty()) {
            mutex.lock();
            this.players = tmpPlayer;
            this.groups = tmpGroups;
            setDeviceIndices( );
            mutex.unlock();
        }
    }

    /**
     * A refresh is due when now minus half the lifetime is not less than accessTime. For
     * expires_in 86400 the half is 43,200,000 ms, so a token obtained at time T is renewed on the
     * first poll after T plus 12 hours.
     */
    private void refreshToken( boolean force ) {
        if( this.accessToken != null ) {
            // accessTime Long.MIN_VALUE (no refresh yet) makes the refresh due
            if ( (System.currentTimeMillis() - ((accessToken.expires_in*1000L)/2L)) < accessTime  && !force){
                // Die Aktualisierung ist noch nicht notwendig.
                return;
            }
            WebPages.AccessToken token;
            try {
                token = WebPages.refreshAccessToken( this.accessToken.refresh_token, ClientKey, Secret );
            } catch (IOException e) {
                // Sonos not reached: the token is kept and the next cycle tries again
                Logger.error(TAG_Class + "kein Access Token erhalten, e:{}", e.getMessage());
                return;
            }
            // A null result here clears the token, and until a new login or load each later cycle
            // only logs that the token is missing.
            this.accessToken = token;
            if( accessToken != null ) {
                accessTime = System.currentTimeMillis();
                saveAccessToken(this.accessToken.toJson());
                logAccessToken(this.accessToken);
                Logger.info(TAG_Class + " 1Token erhalten wird ablaufen in[s]:{}", accessToken.expires_in);
            } else {
                this.accessTime = Long.MIN_VALUE;
                Logger.error(TAG_Class + "kein Access Token erhalten");
            }
        }
        else{
            Logger.error( TAG_Class + "AccessToken == null" );
        }
    }

    /**
     * The indices of these devices are assigned at the next list swap in loadGroups or in
     * setPlayerInGroup.
     */
    void setDevices( List<IDevice> dev ) {
        this.devices = dev;
    }

    /**
     * Called with mutex held. Each device gets the position of the player whose name equals its
     * player name, and the position of the first group whose playerIds contain that player's id.
     * With players [A, B] and groups [{B}], device B gets player 1 and group 0; a device with no
     * matching player keeps its old indices.
     */
    private void setDeviceIndices( ) {
        if( this.devices == null ) {
            Logger.error( TAG_Class + " devoeces == null also kein Player vorhanden" );
            return;
        }
        Logger.debug( TAG_Class + " Anzahl Player:{}", this.devices.size() );
        for(IDevice dev: this.devices){
            int cntPlayer = 0;
            for (WebPages.Player player : players) {
                if (player.name.equals(dev.getPlayerName())) {
                    dev.setPlayerIndex( cntPlayer );
                    int cntGroups = 0;
                    boolean playerInGroup = false;
                    for (WebPages.Group group : groups) {
                        for (String id : group.playerIds) {
                            if (id.equals(player.id)) {
                                // Only the first group is kept; any later match for the same
                                // player is just logged.
                                if( !playerInGroup ) {
                                    dev.setGroupIndex( cntGroups );
                                } else {
                                    Logger.error( TAG_Class + "Player in mehreren Gruppen:{}", player.name );
                                }
                                playerInGroup = true;
                            }
                        }
                        cntGroups++;
                    }
                }
                cntPlayer++;
            }
        }
    }

    /**
     * Reads under the lock and returns null with an error log when idx is outside the list;
     * callers then return early.
     */
    private WebPages.Player getPlayer( int idx ){
        WebPages.Player player = null;
        mutex.lock();
        if (idx >= 0 && idx < players.size()) {
            player = players.get( idx );
            if( player == null ) {
                Logger.error( TAG_Class + "Player == null  Player Index:{}", idx);
            }
        } else {
            Logger.error( TAG_Class + "Player ID nok id:{}  max:{}", idx, players.size() );
        }
        mutex.unlock();
        return player;
    }

    /**
     * Same bounds rule as getPlayer, without the log.
     */
    private WebPages.Group getGroup( int idx ){
        WebPages.Group group = null;
        mutex.lock();
        if (idx >= 0 && idx < groups.size()) {
            group = groups.get( idx );
        }
        mutex.unlock();
        return group;
    }

    /**
     * The break is required: going on with the for-each after remove would throw
     * ConcurrentModificationException; one removal is enough since each player has at most one
     * entry.
     */
    void removeEntryInPlayerInGroup( String playerID ) {
        for( PlayerIDGroup entry: stackGroup) {
            if( entry.playerID.equals(playerID)) {
                stackGroup.remove( entry );
                break;
            }
        }
    }

    /**
     * If groupID > 0 the player is recorded under groupID, and all recorded players with that
     * groupID that are in the current list and in the same household are sent as one group, in
     * push order. Otherwise the record is dropped and the player is sent alone. For example calls
     * (1, 0) and then (1, 2) for players p0 and p2 of one household send [p0, p2] the second time.
     */
    void setPlayerInGroup( int groupID,  int idxPlayer  ) {
        // The player is resolved before the lock is taken, because getPlayer locks and unlocks on
        // its own.
        WebPages.Player player = getPlayer( idxPlayer ); if( player == null) return;

        mutex.lock();
        try {
            ArrayList<String> playerArray = new ArrayList<>( players.size() );
            if( groupID > 0) {
                removeEntryInPlayerInGroup(player.id);
                stackGroup.push(new PlayerIDGroup(player.id, groupID));
                for( PlayerIDGroup entryStack: stackGroup ) {
                    if( entryStack.groupID == groupID ) {
                        for (WebPages.Player p : players) {
                            if( p.id.equals( entryStack.playerID ) && p.household.equals( player.household ) ) {
                                playerArray.add(p.id);
                            }
                        }
                    }
                }
            } else {
                removeEntryInPlayerInGroup( player.id );
                playerArray.add( player.id );
            }

            WebPages.createGroup(this.accessToken.access_token, player.household, playerArray.toArray(new String[0]) );
            // Reloading under the held lock lets the new grouping update groups and the device
            // indices before other threads read them.
            loadGroups();
            setDeviceIndices( );
        } finally {
            mutex.unlock();
        }
    }

    /**
     * The commands from here on follow one pattern: resolve the index with getPlayer or getGroup,
     * return (or return null) when it is out of range, and otherwise call WebPages with the
     * current access token and the player or group id.
     */
    void setPlayerMute( boolean mute, int idx ) {
        WebPages.Player player = getPlayer( idx ); if( player == null) return;
        WebPages.setPlayerMute(accessToken.access_token, player.id, mute );
    }

    void setPlayerVolume( int vol, int idx ) {
        WebPages.Player player = getPlayer( idx ); if( player == null) return;
        WebPages.setPlayerVolume(accessToken.access_token, player.id, vol );
    }

    void setGroupVolume( int vol, int idx ) {
        WebPages.Group group = getGroup( idx ); if( group== null) return;
        WebPages.setGroupVolume(accessToken.access_token, group.id, vol );
    }

    /**
     * vol is passed on unchanged as a change relative to the current volume.
     */
    void setPlayerVolumeRelative( int vol, int idx ) {
        WebPages.Player player = getPlayer( idx ); if( player == null) return;
        WebPages.setPlayerVolumeRelative(accessToken.access_token, player.id, vol );
    }

    WebPages.Volume getPlayerVolume( int idx ) {
        WebPages.Player player = getPlayer( idx ); if( player == null) return null;
        return WebPages.getPlayerVolume(accessToken.access_token, player.id );
    }

    WebPages.Volume getGroupVolume( int idx ) {
        WebPages.Group group = getGroup( idx ); if( group== null) return null;
        return WebPages.getGroupVolume(accessToken.access_token, group.id );
    }

    WebPages.Playback.Status getGroupPlaybackStatus( int idx ) {
        WebPages.Group group = getGroup( idx ); if( group== null) return null;
        return WebPages.getGroupPlaybackStatus( accessToken.access_token, group.id );
    }

    void setGroupPlayModeShuffle(  boolean shuffle, int idx ) {
        WebPages.Group group = getGroup( idx ); if( group== null) return;
        WebPages.setGroupPlayModeShuffle(accessToken.access_token, group.id, shuffle );
    }

    void setGroupPlayModeRepeat(  boolean repeat, int idx ) {
        WebPages.Group group = getGroup( idx ); if( group== null) return;
        WebPages.setGroupPlayModeRepeat(accessToken.access_token, group.id, repeat );
    }

    void setGroupPlay( boolean play, int idx ) {
        WebPages.Group group = getGroup( idx ); if( group== null) return;
        WebPages.play(accessToken.access_token, group.id, play );
    }

    void setGroupSkip( boolean nextPlaylistItem, int idx ) {
        WebPages.Group group = getGroup( idx ); if( group== null) return;
        WebPages.skip(accessToken.access_token, group.id, nextPlaylistItem );
    }

    /**
     * Needs exactly one favorite of the group's household whose name starts with name; if none or
     * several match, a toast is shown and nothing is loaded. For example name "Jazz" with "Jazz
     * Radio" and "Jazz Classics" gives cnt 2 and the duplicate toast; an empty name matches every
     * favorite.
     */
    void setGroupLoadFavorite( String name, int idxGroup ) {
        WebPages.Group group = getGroup( idxGroup ); if( group == null) return;
        WebPages.Favorite[] fav = WebPages.getFavorites(accessToken.access_token, group.household).items;
        String result = "";
        int cnt = 0;
        for(WebPages.Favorite f: fav){
            if( f.name.startsWith(name)){
                result = f.id;
                cnt++;
            }
        }
        if( cnt == 0 ) {
            Toast.makeText( context, context.getResources().getString(R.string.TOAST_no_favorite), Toast.LENGTH_LONG ).show();
            return;
        }
        else if( cnt != 1 ) {
            Toast.makeText( context, context.getResources().getString(R.string.TOAST_favorite_dublicate), Toast.LENGTH_LONG ).show();
            return;
        }
        // Skips the load if the single match has an empty id.
        if( !result.isEmpty()) {
            WebPages.loadFavorite(accessToken.access_token, group.id, result);
        }
    }

    /**
     * Chooses a playlist by the same rule as setGroupLoadFavorite: exactly one playlist name must
     * start with name.
     */
    void setGroupLoadPlaylist( String name, int idxGroup ) {
        WebPages.Group group = getGroup( idxGroup ); if( group == null) return;
        WebPages.PlayList[] pl = WebPages.getPlaylists(accessToken.access_token, group.household).playlists;
        String result = "";
        int cnt = 0;
        for(WebPages.PlayList i: pl){
            if( i.name.startsWith(name)){
                result = i.id;
                cnt++;
            }
        }
        if( cnt == 0 ) {
            Toast.makeText( context, context.getResources().getString(R.string.TOAST_no_playlist), Toast.LENGTH_LONG ).show();
            return;
        }
        else if( cnt != 1 ) {
            Toast.makeText( context, context.getResources().getString(R.string.TOAST_playlist_dublicate), Toast.LENGTH_LONG ).show();
            return;
        }
        if( !result.isEmpty()) {
            WebPages.loadPlaylist(accessToken.access_token, group.id, result);
        }
    }

    /**
     * Spielt einen Audio-Clip auf dem Player ab.
     *
     * @param volume  Lautstärke des Clips
     * @param streamUrl
     * @param idxPlayer
     */
    void setPlayerPlayClip( int volume, String streamUrl, int idxPlayer ) {
        // Unlike the group commands, the clip goes to one player chosen by its index.
        WebPages.Player player = getPlayer( idxPlayer ); if( player == null) return;
        WebPages.loadAudioClip(accessToken.access_token, player.id, streamUrl, volume );
    }

    WebPages.Playback.Metadata getGroupMetadata( int idx ) {
        WebPages.Group gr = getGroup( idx ); if( gr == null) return null;
        return WebPages.getPlaybackMetaDataStatus(accessToken.access_token, gr.id );
    }

    /**
     * The JSON is parsed again first, so null, unparsable JSON or an empty access_token is not
     * saved and never overwrites a stored token. apply() writes in the background to the
     * preferences file named after the package.
     */
    private void saveAccessToken(Context context, String accessToken ) {
        WebPages.AccessToken a = null;
        if( accessToken != null) {
            a = WebPages.AccessToken.fromJson(accessToken);
        }
        if( (a == null ) || (a.access_token == null) || (a.access_token.isEmpty())) {
            Logger.error(TAG_Class + " Access Token konnte nicht gesichert werden da nicht vorhanden");
            return;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getResources().getString(R.string.key_AccessToken), accessToken);
        editor.apply();
    }

    private void saveAccessToken( String accessToken) {
        saveAccessToken( this.context, accessToken );
    }

    /**
     * The field is replaced by the parsed value, or by null when nothing is stored, even if a
     * token was held before. accessTime is not changed, so while it is still Long.MIN_VALUE the
     * next refresh check is due at once.
     */
    private void loadAccessToken(Context context ) {
        SharedPreferences sharedPref = context.getSharedPreferences( context.getPackageName() + "_preferences", Context.MODE_PRIVATE );
        String s = sharedPref.getString(context.getResources().getString(R.string.key_AccessToken), null);
        WebPages.AccessToken a = null;
        if( s != null) {
            a = WebPages.AccessToken.fromJson(s);
        }
        this.accessToken = a;
        if ((s != null) && (a != null)) {
            if (a.access_token == null) {
                Toast.makeText(context,
                        context.getResources().getString(R.string.TOAST_GET_NEW_TOKEN),
                        Toast.LENGTH_LONG ).show();
            }
        }
    }

    void loadAccessToken( ) {
        loadAccessToken(this.context);
    }

    /**
     * True when the token and its access_token string are both non-null; an empty string still
     * counts.
     */
    boolean hasAccessToken( ) {
        if( accessToken == null )         return false;
        if( accessToken.access_token == null) return false;
        return true;
    }
}
