package com.sytavik.sytavik_sonos;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Konvertiere Message vom Framework für das Sonos Gerät
 * fordere die Sonos Geräte information von Sonos WebServer an
 * versende die Sonos Geräte information mit dem Framework
 */
class DeviceMain extends HandlerThread
{
    //interne Messages
    private static final int MSG_updateMetadata = 200;
    private static final int MSG_setPlayerVolume = 201;
    private static final int MSG_setPlayerVolumeRelative = 202;
    private static final int MSG_setPlayerMute = 203;
    private static final int MSG_setGroupPlay = 204;
    private static final int MSG_setGroupShuffle = 205;
    private static final int MSG_setGroupRepeat = 206;
    private static final int MSG_setGroupSkip = 207;
    private static final int MSG_setGroupLoadFav = 208;
    private static final int MSG_loadList = 209;
    private static final int MSG_setPlayerPlayClip = 210;
    private static final int MSG_setPlayerVolumeDimmen = 211;
    private static final int MSG_setPlayerVolumeRamp = 212;
    private static final int MSG_setGroupVolume = 213;
    private static final int MSG_setPlayerInGroup = 214;
    private static final int MSG_updateScrollMetadata = 215;
    private static final int MSG_finish = 218;

    //Messages an sytaVik
    private static final int MSG_what_WERT_user = 101;
    private static final int MSG_ON_Info_user = 103;
    private static final int MSG_sendIMAGE = 121;

    //Messages an das Framework
    private static final int MSG_ErrorSendFW = 1003;
    private static final int MSG_recoveringFromError = 1004;

    /**
     * enthält die Verbindung zum Sonos WebServer
     */
    private final WebServer webserver;
    private Handler handler = null;

    /**
     * das registrierte Gerät
     */
    private DevicesChangeListener listener;

    /**
     * in diesem Array können bis zu 5 Streamings URL's je Player/Group gespeichert werden
     */
    private final ArrayList<String> streamUrls = new ArrayList<>();

    /**
     * Gruppen Nummer von diesem Player
     */
    int groupIndex = -1;

    /**
     * Player Nummer of diesem Player
     */
    int playerIndex = -1;

    /**
     * Test ob Player angemeldet ist
     */
    private boolean connection = false;

    /**
     * die letzte versendete Gegenstellen Information
     */
    private String lastInfoSend = "";

    /**
     * Player Daten vom letzen Cycle
     */
    private WebPages.Volume playerVolume;

    /**
     * Gruppen Daten vom letzen Cycle
     */
    private WebPages.Volume groupVolume;

    /**
     * Play Daten vom letzen Cycle
     */
    private WebPages.Playback.Status playbackStatus;

    /**
     * Player Name
     */
    final String playerName;

    /**
     * false --> play ist aus --> nur erste mal machen
     */
    private boolean onlyOne = false;

    private final String TAG_Class = "DeviceMain: ";

    private String tagClassPlusPlayerName = TAG_Class;

    //das Framework in sytaVik
    private final Messenger messenger;

    //das ist die ID von sytaVik für diesen Player
    private final int ID;

    private final Handler handlerFramework;

    /**
     * Zykluszeit für getGroupMetadata(), getPlayerVolume() und getGroupVolume()
     */
    private int updatetime;

    /**
     * Zykluszeit für scrollMetadata()
     */
    private int scrolltime;

    /**
     * Zykluszeit für setPlayerVolumeRelative() bei Dimmen
     */
    private final int timeRamp;

    /**
     * Relativer Anstiegswert für setPlayerVolumeRelative()
     */
    private final int relVolume;

    /**
     * Lautstärke für Clip abspielen
     */
    private int volumeClip;

    private static final Logger Logger = LoggerFactory.getLogger("");

    private static final String EMPTY_DPT16 = "              ";
    private String title = EMPTY_DPT16;
    private String artist = EMPTY_DPT16;
    private String album = EMPTY_DPT16;
    private String next = EMPTY_DPT16;
    private String name = EMPTY_DPT16;
    private String stream = EMPTY_DPT16;
    private String oldtitle = EMPTY_DPT16;
    private String oldartist = EMPTY_DPT16;
    private String oldalbum = EMPTY_DPT16;
    private String oldnext = EMPTY_DPT16;
    private String oldname = EMPTY_DPT16;
    private String oldstream = EMPTY_DPT16;
    private String image;
    private boolean oldplay;
    /**
     * This is the fixed display width for all metadata texts. Empty or missing texts are replaced
     * by EMPTY_DPT16 of exactly this length, so they never scroll.
     */
    private static final int LEN_DPT16 = EMPTY_DPT16.length();

    /**
     * Konstruktur für ein Sonos Gerät
     * @param parameterlist die Parameter für das Gerät (Komma getrennte und von dem Gerät abhängige Liste)
     * @param webServer die Referenz auf den Sonos WebServer um auf die Rest-Schnittstelle zuzugreifen
     * @param deviceName Name des Geräts in sytaVik
     * @param ID      ID des Geräts in sytaVik
     * @param messenger das Framework in sytaVik
     */
    DeviceMain(List<String> parameterlist, WebServer webServer, String deviceName, Integer ID, Messenger messenger, Handler handlerFramework)
    {
        super("DeviceMain_Sonos");
        this.ID = ID;
        this.messenger = messenger;
        this.webserver = webServer;
        this.handlerFramework = handlerFramework;
        this.playerName = getParameterValue(parameterlist, Constants.INDEX_PARAM_NAME_PLAYER);
        // The default passed here is the field's initial value 0. If parameter 3 is missing or not
        // a number, updatetime stays 0 and the update cycle runs only once.
        updatetime = getParameterValue(parameterlist, Constants.INDEX_Parameter_updateTime, updatetime)*1000;
        // The same applies here: with no valid parameter 4, scrolltime is 0 and scrolling is never
        // started.
        scrolltime = getParameterValue(parameterlist, Constants.INDEX_Parameter_ScrollTime, scrolltime)*1000;
        tagClassPlusPlayerName = tagClassPlusPlayerName +"  Player " + playerName + ":  ";
        int val = getParameterValue(parameterlist, Constants.INDEX_PARAM_VOLUME_TIME_RAMP, 5);
        if(val > 0 && val < 101){
            // The configured value is in 50 ms units. For example, 5 gives a 250 ms ramp step, and
            // the accepted range 1..100 gives 50..5000 ms. Anything else falls back to 50 ms.
            timeRamp = val*50;
        } else {
            Logger.error("{}invalid value for time ramp: {}", tagClassPlusPlayerName, val);
            timeRamp = 50;
        }
        this.relVolume = getParameterValue(parameterlist, Constants.INDEX_PARAM_VOLUME_RELATIVE, 5);
        this.volumeClip = getParameterValue(parameterlist, Constants.INDEX_Parameter_Volume_Clip, 0);
        // Parameters 6 to 10 hold the five clip slots. Missing entries become empty strings, so
        // the list always has exactly five elements.
        for (int i = 0; i < Constants.MAX_COUNT_Clip; i++){
            streamUrls.add(getParameterValue(parameterlist, i + Constants.INDEX_Parameter_start_Clip));
        }
        // connection is still false at this point, so the framework first receives "<name>:NOK"
        // until the first successful volume poll.
        setConnectionState();
        // start() must come before setHandler(), because getLooper() blocks until this thread has
        // prepared its looper. The handler must exist before the first sendEmptyMessageDelayed
        // below is called.
        start();
        setHandler();
        //getPlayerVolume alle Zykluszeit sender auch die Connection Message
        handler.sendEmptyMessageDelayed(MSG_updateMetadata, 1000);
        //Scrollfunktion aktivieren
        if(scrolltime > 0){
            handler.sendEmptyMessageDelayed(MSG_updateScrollMetadata, scrolltime);
        }
    }

    /**
     * Message Handler
     */
    private void setHandler()
    {
        // Every message runs on this HandlerThread, one at a time. So the cached state fields
        // (volumes, playbackStatus, the metadata strings) are only changed here, without locking.
        // The public set... methods only post messages.
        handler = new Handler(getLooper(), msg ->
        {
            try{
                switch (msg.what)
                {
                    case MSG_finish:
                        Logger.info("{}finish Device Main", tagClassPlusPlayerName);
                        if (handler != null)
                        {
                            try
                            {
                                handler.removeCallbacksAndMessages(null);
                                handler.getLooper().quit();
                                handler = null;
                                quit();
                            }
                            catch (Exception e)
                            {
                                Logger.error("{}error at finish, e:{}", tagClassPlusPlayerName, e.toString());
                            }
                        }
                        break;
                    case MSG_updateMetadata: //periodischer Abfrage: Lautstärken und Metadaten nach deren Änderung diese aktualisieren
                        if(updatetime > 0){
                            // The next cycle is scheduled before the web requests, so an exception
                            // below cannot stop the periodic polling.
                            handler.sendEmptyMessageDelayed(msg.what, updatetime);
                        }
                        try
                        {
                            getPlayerVolume();
                            getGroupVolume();
                        }
                        catch (Exception e)
                        {
                            Logger.error("{}error at getPlayerVolume() or getPlayerVolume(), e:{}", tagClassPlusPlayerName, e.getMessage());
                        }
                        try
                        {
                            switch (getGroupMetadata(getGroupPlay()))
                            {
                                case 1: //play
                                    //Top --> Scrollen ausschalten
                                    handler.removeMessages(MSG_updateScrollMetadata);
                                    // On a change while playing, the next scroll step is delayed
                                    // to twice the scroll time, so the freshly sent full texts
                                    // stay readable for a while.
                                    if(scrolltime > 0) {
                                        //und während des Lesens nicht wieder anschalten
                                        handler.sendEmptyMessageDelayed(MSG_updateScrollMetadata, scrolltime*2L);
                                    }
                                    break;
                                // While paused nothing scrolls. The next change to play schedules
                                // scrolling again.
                                case -1: //pause
                                    handler.removeMessages(MSG_updateScrollMetadata);
                                    break;
                            }
                        }
                        catch (Exception e)
                        {
                            Logger.error("{}error at getGroupMetadata(), e:{}", tagClassPlusPlayerName, e.getMessage());
                        }
                        setConnectionState();
                        // A cycle that reaches this point with the player connected counts as
                        // recovered, so any pending error report to the framework is cancelled.
                        if (connection && handlerFramework.hasMessages(MSG_recoveringFromError)){
                            handlerFramework.removeMessages(MSG_recoveringFromError);
                        }
                        break;
                    case MSG_updateScrollMetadata:
                        scrollMetadata();
                        //Scroll Zykluszeit
                        if(scrolltime > 0){
                            handler.sendEmptyMessageDelayed(msg.what, scrolltime);
                        }
                        break;
                    case MSG_setPlayerVolume:
                        int volume = (int)msg.obj;
                        webserver.setPlayerVolume(volume, playerIndex);
                        break;
                    case MSG_setPlayerVolumeRelative:
                        boolean louder = (boolean)msg.obj;
                        // The relative step is the configured relVolume, with its sign taken from
                        // louder.
                        webserver.setPlayerVolumeRelative((louder)?relVolume:-relVolume, playerIndex);
                        break;
                    case MSG_setPlayerVolumeDimmen:
                        Integer onOff = (Integer)msg.obj;
                        // 1 and 9 start a ramp of -5 or +5 per step, and 0 or 8 stop it. Starting
                        // a ramp while another one is pending adds a second one, because nothing
                        // is removed first.
                        switch(onOff){
                            case 1://leiser
                                handler.sendMessage(Message.obtain(null, MSG_setPlayerVolumeRamp, -Constants.STEP_RELATIVE_DIMMEN, 0));
                                break;
                            case 9://lauter
                                handler.sendMessage(Message.obtain(null, MSG_setPlayerVolumeRamp, Constants.STEP_RELATIVE_DIMMEN, 0));
                                break;
                            case 0:
                            case 8:
                                handler.removeMessages(MSG_setPlayerVolumeRamp);
                                break;
                            default:
                                Logger.info("unknown dimm value: {}", onOff);
                                break;
                        }
                        break;
                    case MSG_setPlayerVolumeRamp:
                        webserver.setPlayerVolumeRelative(msg.arg1, playerIndex);
                        // The message passed to the callback is recycled after dispatch, so a copy
                        // is re-posted. The ramp repeats every timeRamp ms with the same step in
                        // arg1 until a dimm value of 0 or 8 removes the pending ramp messages.
                        handler.sendMessageDelayed(Message.obtain(msg), timeRamp);
                        break;
                    case MSG_setPlayerMute:
                        boolean mute = (boolean)msg.obj;
                        webserver.setPlayerMute(mute, playerIndex);
                        // The state is read back immediately, so the new mute state is reported
                        // without waiting for the next cycle. The other set... cases do the same.
                        getPlayerVolume();//schnelle Rückmeldung
                        break;
                    case MSG_setGroupPlay:
                        boolean on_off = (boolean)msg.obj;
                        webserver.setGroupPlay(on_off, groupIndex);
                        getGroupPlay();//schnelle Rückmeldung
                        break;
                    case MSG_setGroupShuffle:
                        on_off = (boolean)msg.obj;
                        webserver.setGroupPlayModeShuffle(on_off, groupIndex);
                        getGroupPlay();//schnelle Rückmeldung
                        break;
                    case MSG_setGroupRepeat:
                        on_off = (boolean)msg.obj;
                        webserver.setGroupPlayModeRepeat(on_off, groupIndex);
                        getGroupPlay();//schnelle Rückmeldung
                        break;
                    case MSG_setGroupSkip:
                        boolean forward = (boolean)msg.obj;
                        webserver.setGroupSkip(forward, groupIndex);
                        getGroupMetadata(getGroupPlay());//schnelle Rückmeldung
                        break;
                    case MSG_setGroupLoadFav:
                        try
                        {
                            String favoriteName = (String) msg.obj;
                            webserver.setGroupLoadFavorite(favoriteName, groupIndex);
                            // Failures when loading a favourite are handled here, so they do not
                            // trigger the general recovery message below.
                            getGroupMetadata(getGroupPlay());//schnelle Rückmeldung
                        }
                        catch (Exception e)
                        {
                            if(msg.obj != null){
                                Logger.error("{}Bei Load Favorite:{}    e:{}", tagClassPlusPlayerName, msg.obj, e.getMessage());
                            }
                            else{
                                Logger.error("{}Bei Load Favorite    e:{}", tagClassPlusPlayerName, e.getMessage());
                            }
                        }
                        break;
                    case MSG_loadList:
                        String playlist = (String) msg.obj;
                        webserver.setGroupLoadPlaylist(playlist, groupIndex);
                        getGroupMetadata(getGroupPlay());//schnelle Rückmeldung
                        break;
                    case MSG_setPlayerPlayClip:
                        String sURL = "";
                        boolean pauseClip = false;
                        int clipNr = (int) msg.obj;
                        // Clip numbers are 1-based, matching the five slots filled in the
                        // constructor. Any other number leaves sURL empty.
                        if(clipNr > 0 && clipNr <= streamUrls.size()){
                            sURL = streamUrls.get(clipNr-1);
                        }
                        // A slot has the form "<url>,<flag>,<volume>", for example "<url>,0,30".
                        // Flag 0 means play only while the group is playing, and 1 means always
                        // play. The optional third value sets the clip volume from then on.
                        String[] parts = sURL.split(",");
                        if(!sURL.isEmpty()){
                            if(parts.length > 1){
                                if(parts[1].equals("0"))pauseClip = true;
                                else
                                if(!parts[1].equals("1")){
                                    Logger.error("{}Ob Clip gespielt werden soll hat einen falschen Wert:{}", tagClassPlusPlayerName, parts[1]);
                                }

                            }

                            if(parts.length == 3){
                                try{
                                    int tmp = Integer.parseInt(parts[2]);
                                    if(tmp < 0 || tmp > 100){
                                        // An out-of-range volume resets the stored clip volume to
                                        // 0. A value that does not parse leaves the previous clip
                                        // volume unchanged.
                                        volumeClip = 0;
                                        Logger.error("{}Player Lautstärke vom Clip ist nicht ok Wert:{}", tagClassPlusPlayerName, parts[2]);
                                    }
                                    else{//wenn in Ordnung dann Player Lautstärke übernehmen
                                        volumeClip = tmp;
                                    }

                                }
                                catch (Exception ex){
                                    Logger.error("{}Player Lautstärke vom Clip ist nicht ok Wert:{}   e:{}", tagClassPlusPlayerName, parts[2], ex.toString());
                                }
                            }
                        }
                        // pauseClip is true only for flag 0. A clip is then suppressed while the
                        // last polled status says the group is not playing, or no status was read.
                        if((playbackStatus != null && playbackStatus.play) || !pauseClip){
                            webserver.setPlayerPlayClip(volumeClip, parts[0], playerIndex);
                        }
                        break;
                    case MSG_setGroupVolume:
                        int volumeG = (int)msg.obj;
                        webserver.setGroupVolume(volumeG, groupIndex);
                        break;
                    case MSG_setPlayerInGroup:
                        Integer groupNumber = (Integer)msg.obj;
                        webserver.setPlayerInGroup(groupNumber, playerIndex);
                        break;
                }
            }
            catch (Exception e){
                Logger.error("{}message handler: {}, e:{}", tagClassPlusPlayerName, msg.what, e.getMessage());
                //in 10 Sekunden wieder prüfen
                handlerFramework.sendEmptyMessageDelayed(MSG_recoveringFromError, 10_000);
            }

            return true;
        });
    }

    /**
     * Hole den Wert von "ParameterList" am Index Offset als  Zahl --> umwandlen in Integer
     * @param parameterlist Liste der Parameter
     * @param Offset pos.Alle Parameter sind positiv
     * @param defaultValue Wenn der Parameter nicht umgewandelt werden konnte
     * @return den Parameter als integer
     */
    private int getParameterValue(List<String> parameterlist, int Offset, int defaultValue){
        int rValue = defaultValue;
        // An index beyond the list, an empty or null entry, and a non-numeric entry all return the
        // default value.
        if(Offset < parameterlist.size()){
            String str_value = parameterlist.get(Offset);
            if(str_value != null && !str_value.isEmpty()){
                try {
                    rValue = Integer.parseInt(str_value);
                }
                catch (Exception e){
                    Logger.error("value is not a number: {}, e:{}", str_value, e.getMessage());
                }
            }
        }
        return rValue;
    }

    /**
     * Parameter hier z.b. Streamingname
     * @param parameterlist Liste der Parameter
     * @param Offset pos.Alle Parameter sind positiv
     * @return den Parameter als String
     */
    String getParameterValue(List<String> parameterlist, int Offset)
    {
        String str_value = "";
        // This returns "" for an index beyond the list and for a null or empty entry, so callers
        // never get null.
        if (Offset < parameterlist.size()) {
            str_value = parameterlist.get(Offset);
            if (str_value == null || str_value.isEmpty()) {
                str_value = "";
            }
        }
        return str_value;
    }

    private void setConnectionState(){
        send_to_sytaVik_info(ID, playerName + ':' + ((connection)?"OK":"NOK"));
    }

    /**
     * Gebe Handler zurück
     * @return Handler für Message Übergabe
     */
    Handler getHandler(){
        return handler;
    }

    /**
     * Setze Player Lautstärke
     * @param volumePercent Lautstärke Wert in Prozent
     * @param playerIndex Player Adresse
     */
    void setPlayerVolume(int volumePercent, int playerIndex)
    {
        handler.sendMessage(Message.obtain(null, MSG_setPlayerVolume, playerIndex, 0, volumePercent));
    }

    /**
     * Beauftrage mit Wert, lauter / leiser
     * @param louder Lauter / Leiser
     * @param playerIndex Player Adresse
     */
    void setPlayerVolumeRelative(boolean louder, int playerIndex) {
        handler.sendMessage(Message.obtain(null, MSG_setPlayerVolumeRelative, playerIndex, 0, louder));
    }

    /**
     * Beauftrage mit Wert, lauter / leiser mit Zeitrampe
     * @param status 0/8=stop, 1=leiser, 9=lauter
     * @param playerIndex Player Adresse
     */
    void setPlayerVolumeDimmen(int status, int playerIndex) {
        handler.sendMessage(Message.obtain(null, MSG_setPlayerVolumeDimmen, playerIndex, 0, status));
    }

    /**
     * Mute Player Lautsprecher
     * @param on_off true --> Lausprecher aus
     * @param playerIndex Player Adresse
     */
    void setPlayerMute(boolean on_off, int playerIndex){handler.sendMessage(Message.obtain(null, MSG_setPlayerMute, playerIndex, 0, on_off));}

    /**
     * Start oderr stop play für Gruppe
     * @param on_off true --> play
     * @param groupIndex Gruppe Adresse
     */
    void setGroupPlay(boolean on_off, int groupIndex){handler.sendMessage(Message.obtain(null, MSG_setGroupPlay, groupIndex, 0, on_off));}

    /**
     * Shuffle für Gruppe
     * @param on_off true --> suffle
     * @param groupIndex Gruppe Adresse
     */
    void setGroupShuffle(boolean on_off, int groupIndex){handler.sendMessage(Message.obtain(null, MSG_setGroupShuffle, groupIndex, 0, on_off));}

    /**
     * Repeat für Gruppe
     * @param on_off true --> repeat immer
     * @param groupIndex Gruppe Adresse
     */
    void setGroupRepeat(boolean on_off, int groupIndex){handler.sendMessage(Message.obtain(null, MSG_setGroupRepeat, groupIndex, 0, on_off));}

    /**
     * vor oder zurück für Gruppe
     * @param on_off true --> vor
     * @param groupIndex Gruppe Adresse
     */
    void setGroupSkip(boolean on_off, int groupIndex){handler.sendMessage(Message.obtain(null, MSG_setGroupSkip, groupIndex, 0, on_off));}

    /**
     * lade Favorit von Gruppe
     * @param favorite Favoriten Name für Gruppe
     * @param groupIndex Gruppe Adresse
     */
    void setGroupLoadFav(String favorite, int groupIndex){handler.sendMessage(Message.obtain(null, MSG_setGroupLoadFav, groupIndex, 0, favorite));}

    /**
     * lade einen Streamingeintrag von Gruppe
     * @param playlist wie der Streamingeintrag heisst
     * @param groupIndex Gruppe Adresse
     */
    void loadList(String playlist, int groupIndex){handler.sendMessage(Message.obtain(null, MSG_loadList, groupIndex, 0, playlist));}

    /**
     * Spiele einen Clip von Player ab
     * @param streamNumber Nummer im Array von diesem Gerät
     * @param playerIndex Player Adresse
     */
    void setPlayerPlayClip(int streamNumber, int playerIndex){handler.sendMessage(Message.obtain(null, MSG_setPlayerPlayClip, playerIndex, 0, streamNumber));}

    /**
     * Beauftrage Player_WebServer,  setze Lautstärke im Gruppe
     * @param volume Lautstärke Wert in Prozent
     * @param groupIndex Gruppeen Adresse
     */
    void setGroupVolume(int volume, int groupIndex){ handler.sendMessage(Message.obtain(null, MSG_setGroupVolume, groupIndex, 0, volume));}

    /**
     * setze Player in eine Gruppe
     * @param groupIndex Gruppe Adresse
     * @param playerIndex Player Adresse
     * @param groupNumber Nummer der Gruppe, in die der Player kommt; 0 nimmt ihn aus der Gruppe
     */
    void setPlayerInGroup(int groupIndex, int playerIndex, int groupNumber){ handler.sendMessage(Message.obtain(null, MSG_setPlayerInGroup, groupIndex, playerIndex, groupNumber));}

    /**
     * Das Gerät auf der "downside" an "sytaVik" anmelden
     * @param listener Callback (connection, ...)
     */
    void set_DevicesChangeListener(DevicesChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * ID von diesem Gerät
     */
    int getID(){return ID;}

    /**
     * Gerät kann interne Zustände setzen
     * @param objectIndex Index des Objekts
     * @param value    a value to send
     */
    void sendValue_sytaVik(int objectIndex, String value)
    {
        Bundle bundle = new Bundle();
        bundle.putString(Externe_APPs_Konstanten.BUNDEL_Objekt_Wert_von_Extern_nach_sytaVik, value);
        send_to_sytaVik(Message.obtain(null, MSG_what_WERT_user, getID(), objectIndex, bundle));
    }

    /**
     * Gerät sendet Bild an WebView
     * @param URL  z.B. "file:///android_res/drawable/brillenetui.png"
     * @param name_WebView  Name von WebView
     */
    void sendImageUrl_sytaVik(String name_WebView, String URL)
    {
        Bundle bundle = new Bundle();
        // An empty URL is sent as a single space instead of an empty string.
        bundle.putString(Externe_APPs_Konstanten.BUNDEL_URL_from_WebView, URL.isEmpty()?" ":URL);
        bundle.putString(Externe_APPs_Konstanten.BUNDEL_Name_from_WebView, name_WebView);
        send_to_sytaVik(Message.obtain(null, MSG_sendIMAGE, bundle));
    }

    /**
     * Hole die Metadaten
     * @param newPlay true --> Gruppe spielt, false --> Gruppe ist im Pause Status
     * @return 0 --> nix geändert, 1 --> play, -1 --> pause
     */
    private int getGroupMetadata(boolean newPlay)
    {
        int rValue = 0;
        WebPages.Playback.Metadata metadata = webserver.getGroupMetadata(groupIndex);
        if (metadata == null)
        {
            // When no metadata is available, the last known texts are sent again. -1 stops
            // scrolling, as for pause.
            listener.onChangeMetadata(title, artist, album, next, name, stream, image);
            return -1;
        }

        String newName = null;
        String newTitle = null;
        String newArtist = null;
        String newAlbum = null;
        // The image is cleared on every read. The current track's image takes priority over the
        // container image.
        image = ""; //image kann sich ändern --> zurücksetzen
        if(metadata.container!= null){
            newName = metadata.container.name;
            image = metadata.container.imageUrl;
        }
        if(metadata.currentItem != null && metadata.currentItem.track != null){
            newTitle = metadata.currentItem.track.name;
            if(metadata.currentItem.track.artist!= null)newArtist = metadata.currentItem.track.artist.name;
            if(metadata.currentItem.track.album!= null)newAlbum = metadata.currentItem.track.album.name;
            if(metadata.currentItem.track.imageUrl != null)image = metadata.currentItem.track.imageUrl;
        }
        String newNext = null;
        if (metadata.nextItem != null && metadata.nextItem.track != null){
            newNext = metadata.nextItem.track.name;
        }
        String newStream = null;
        if (metadata.streamInfo != null) newStream = metadata.streamInfo;

        if(newName == null)newName = EMPTY_DPT16;
        if(newTitle == null)newTitle = EMPTY_DPT16;
        if(newArtist == null)newArtist = EMPTY_DPT16;
        if(newAlbum == null)newAlbum = EMPTY_DPT16;
        if(newNext == null)newNext = EMPTY_DPT16;
        if(newStream == null)newStream = EMPTY_DPT16;
        // A new title or a play state change resets every scroll position to the full texts and
        // reports a change. Artist, album and next only reset their own position.
        if(!newTitle.equals(title) || (newPlay != oldplay))
        {
            title = newTitle;
            oldtitle = newTitle;
            rValue = (newPlay)?1:-1;
            oldartist = newArtist;
            oldalbum = newAlbum;
            oldnext = newNext;
            oldstream = newStream;
        }
        if(!newArtist.equals(artist))
        {
            artist = newArtist;
            oldartist = newArtist;
        }
        if(!newAlbum.equals(album))
        {
            album = newAlbum;
            oldalbum = newAlbum;
        }
        if(!newNext.equals(next))
        {
            next = newNext;
            oldnext = newNext;
        }
        if(!newName.equals(name) || (newPlay != oldplay)){
            name = newName;
            oldname = newName;
            rValue = (newPlay)?1:-1;
        }
        if(!newStream.equals(stream) || (newPlay != oldplay)){
            stream = newStream;
            oldstream = newStream;
            rValue = (newPlay)?1:-1;
        }

        // oldplay must only be updated after all comparisons above, because each of them checks
        // newPlay against the previous state.
        oldplay = newPlay;
        if(newPlay)
        {
            listener.onChangeMetadata(oldtitle, oldartist, oldalbum, oldnext, oldname, oldstream, image);
            onlyOne = false;
        }
        else
        {
            // While paused, the texts are sent only once per pause, with a dash line in place of
            // the stream info. Resuming resets onlyOne so that the next pause is reported again.
            if(!onlyOne){
                listener.onChangeMetadata(oldtitle, oldartist, oldalbum, oldnext, oldname, "-------------", image);
                onlyOne = true;
            }

        }
        return rValue;
    }

    /**
     * Scrollen von Metadaten
     */
    private void scrollMetadata(){

        Pair<String, Boolean> valScroll = scrollString(oldtitle);
        if(valScroll.second){
            //neustart
            oldtitle = title;
        }
        else {//string gescrollt
            oldtitle = valScroll.first;
        }

        valScroll = scrollString(oldartist);
        if(valScroll.second){
            //neustart
            oldartist = artist;
        }
        else {//string gescrollt
            oldartist = valScroll.first;
        }

        valScroll = scrollString(oldalbum);
        if(valScroll.second){
            //neustart
            oldalbum = album;
        }
        else {//string gescrollt
            oldalbum = valScroll.first;
        }

        valScroll = scrollString(oldnext);
        if(valScroll.second){
            //neustart
            oldnext = next;
        }
        else {//string gescrollt
            oldnext = valScroll.first;
        }

        valScroll = scrollString(oldname);
        if(valScroll.second){
            //neustart
            oldname = name;
        }
        else {//string gescrollt
            oldname = valScroll.first;
        }

        valScroll = scrollString(oldstream);
        if(valScroll.second){
            //neustart
            oldstream = stream;
        }
        else {//string gescrollt
            oldstream = valScroll.first;
        }
        listener.onChangeMetadata(oldtitle, oldartist, oldalbum, oldnext, oldname, oldstream, image);

    }

    /**
     * This returns the string shortened by one leading character. The Boolean is true when the
     * result is shorter than LEN_DPT16, which tells the caller to restart from the full text. For
     * example, a 16-character text is shown as 16, 15 and then 14 characters, and the next step
     * restarts it. Texts already shorter than LEN_DPT16 never move.
     */
    private Pair<String, Boolean> scrollString(String valueString){
        if(valueString.length() < LEN_DPT16){
            return new Pair<>(valueString, true);
        }
        String string_value = valueString.substring(1);
        boolean boolValue = string_value.length() < LEN_DPT16;
        return new Pair<>(string_value, boolValue);
    }

    /**
     * Hole Player's Lautstärke
     */
    private void getPlayerVolume(){
        WebPages.Volume newPlayerVolume = webserver.getPlayerVolume(playerIndex);
        // A missing reply or an error flag both count as lost connection. Only a change of state
        // is logged and reported, and losing the connection asks the framework to recover after 30
        // s.
        boolean newConnection = newPlayerVolume != null && !newPlayerVolume.error;
        if(newConnection != connection){
            if(newConnection){
                Logger.info("{}player status changed: OK", tagClassPlusPlayerName);
                if (handlerFramework.hasMessages(MSG_recoveringFromError)){
                    handlerFramework.removeMessages(MSG_recoveringFromError);
                }
            }
            else{
                Logger.error("{}player status changed: NOK  playerVolume: {}", tagClassPlusPlayerName, ((newPlayerVolume == null) ? "OK" : "NOK"));
                handlerFramework.sendEmptyMessageDelayed(MSG_recoveringFromError, 30000);
            }
        }
        connection = newConnection;
        if(newPlayerVolume != null){
            // The first successful read has no previous value to compare with, so volume and mute
            // are both sent once unconditionally. The same pattern is used for the group values
            // and the play status.
            if(playerVolume != null){
                if(playerVolume.volume != newPlayerVolume.volume){
                    Logger.info("{}player volume status changed:{}", tagClassPlusPlayerName, newPlayerVolume.volume);
                    listener.onChangePlayerVolume(newPlayerVolume.volume);
                }
                if(playerVolume.muted != newPlayerVolume.muted){
                    Logger.info("{}player muted status changed:{}", tagClassPlusPlayerName, newPlayerVolume.muted);
                    listener.onChangePlayerMute(newPlayerVolume.muted);
                }
            }
            else{
                Logger.info("{}player volume status init:{}", tagClassPlusPlayerName, newPlayerVolume.volume);
                listener.onChangePlayerVolume(newPlayerVolume.volume);
                listener.onChangePlayerMute(newPlayerVolume.muted);
            }
            // A failed read keeps the previous volume, so after a reconnect only real changes are
            // reported.
            playerVolume = newPlayerVolume;
        }
    }

    /**
     * hole Play für Gruppe
     * @return play --> true
     */
    private boolean getGroupPlay(){
        WebPages.Playback.Status newPlaybackStatus = webserver.getGroupPlaybackStatus(groupIndex);
        if(newPlaybackStatus != null){
            if(playbackStatus != null){
                if(playbackStatus.play != newPlaybackStatus.play){
                    Logger.info("{}play status changed:{}", tagClassPlusPlayerName, newPlaybackStatus.play);
                    listener.onChangeGroupPlay(newPlaybackStatus.play);
                }
                if(playbackStatus.playModes.shuffle != newPlaybackStatus.playModes.shuffle){
                    Logger.info("{}shuffle status changed:{}", tagClassPlusPlayerName, newPlaybackStatus.playModes.shuffle);
                    listener.onChangeGroupShuffle(newPlaybackStatus.playModes.shuffle);
                }
                if(playbackStatus.playModes.repeat != newPlaybackStatus.playModes.repeat){
                    Logger.info("{}repeat status changed:{}", tagClassPlusPlayerName, newPlaybackStatus.playModes.repeat);
                    listener.onChangeGroupRepeat(newPlaybackStatus.playModes.repeat);
                }
            }
            else{
                Logger.info("{}play status init:{}", tagClassPlusPlayerName, newPlaybackStatus.play);
                listener.onChangeGroupPlay(newPlaybackStatus.play);
                listener.onChangeGroupShuffle(newPlaybackStatus.playModes.shuffle);
                listener.onChangeGroupRepeat(newPlaybackStatus.playModes.repeat);
            }
            playbackStatus = newPlaybackStatus;
            // When no status can be read, false is returned, so the metadata handling then treats
            // the group as paused.
            return newPlaybackStatus.play;
        }
        return false;
    }

    /**
     * Hole Gruppen's Lautstärke
     */
    private void getGroupVolume(){
        WebPages.Volume newGroupVolume = webserver.getGroupVolume(groupIndex);
        if(newGroupVolume != null){
            if(groupVolume != null){
                if(groupVolume.volume != newGroupVolume.volume){
                    Logger.info("{}group volume status changed:{}", tagClassPlusPlayerName, newGroupVolume.volume);
                    listener.onChangeGroupVolume(newGroupVolume.volume);
                }
                if(groupVolume.muted != newGroupVolume.muted){
                    Logger.info("{}group muted status changed:{}", tagClassPlusPlayerName, newGroupVolume.muted);
                    listener.onChangeGroupMute(newGroupVolume.muted);
                }
            }
            else{
                Logger.info("{}group volume status init:{}", tagClassPlusPlayerName, newGroupVolume.volume);
                listener.onChangeGroupVolume(newGroupVolume.volume);
                listener.onChangeGroupMute(newGroupVolume.muted);
            }
            groupVolume = newGroupVolume;
        }
    }

    /**
     * Aktuelle Info für sytavik senden wenn geändernt
     *
     * @param what    GA für Aktion
     * @param infoOut Information
     */
    private void send_to_sytaVik_info(int what, String infoOut)
    {
        // Unchanged info is suppressed. Because lastInfoSend starts empty, the first info is
        // always sent.
        if (lastInfoSend.equals(infoOut))
        {
            return;
        }
        lastInfoSend = infoOut;
        Bundle bundle = new Bundle();
        bundle.putString(Externe_APPs_Konstanten.BUNDEL_Objekt_Info, infoOut);
        send_to_sytaVik(Message.obtain(null, MSG_ON_Info_user, what, 0, bundle));
    }

    /**
     * Versende Message "msg" mit sytaVik
     * @param msg komplette Message die gesendet werden muss
     */
    private void send_to_sytaVik(Message msg){
        try
        {
            msg.replyTo = messenger;
            messenger.send(msg); //Send message to Service
            // A successful send cancels an error report scheduled by an earlier failed send.
            if(handlerFramework.hasMessages(MSG_ErrorSendFW))handlerFramework.removeMessages(MSG_ErrorSendFW);
        }
        catch (RemoteException e)
        {
            Logger.error("{}could not send to sytaVik, what:{}, e:{}", tagClassPlusPlayerName, msg.what, e.getMessage());
            //Fehler in 10 Sekunden an das Framework melden
            handlerFramework.sendEmptyMessageDelayed(MSG_ErrorSendFW, 10_000);
        }
    }
}
