/*
 * Bridges a Sonos player to sytaVik objects. It declares 26 objects as three parallel arrays (name
 * resource, data type, communication flag), all indexed by the INDEX_OBJECT constants. setObject
 * turns incoming writes into inherited player or group calls, and state comes back through a
 * Listener registered in the constructor. The Listener feeds the change methods, which convert
 * each value to its object's format and hand it to sendObjectValue. That method cuts text to 14
 * characters and skips any value equal to the last one sent for the same index, so lastSentValue
 * is shared by every outgoing path. Favorite and playlist status blank each other.
 */
package com.sytavik.sytavik_sonos;

import android.os.Handler;
import android.os.Messenger;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.sytavik.sytavik_sonos.Externe_APPs_Konstanten.KOMMUNIKATIONS_help_lesen;
import static com.sytavik.sytavik_sonos.Externe_APPs_Konstanten.KOMMUNIKATIONS_help_schreiben;
import static com.sytavik.sytavik_sonos.Externe_APPs_Konstanten.OBJEKT_TYPE_DPT1;
import static com.sytavik.sytavik_sonos.Externe_APPs_Konstanten.OBJEKT_TYPE_DPT16;
import static com.sytavik.sytavik_sonos.Externe_APPs_Konstanten.OBJEKT_TYPE_DPT3;
import static com.sytavik.sytavik_sonos.Externe_APPs_Konstanten.OBJEKT_TYPE_DPT5;

@SuppressWarnings({"JavadocDeclaration", "JavadocTagContinuationIndentation"})
public class Device_Sonos extends DeviceMain implements IDevice{

    private static final Logger            Logger                             = LoggerFactory.getLogger("");
    private static final String TAG_Class = "Device_Sonos : ";

    // Namen der Gerät-Konfigurations-Objekte
    private final static int INDEX_OBJECT_PLAYER_VOLUME          = 0;
    private final static int INDEX_OBJECT_PLAYER_VOLUME_REL      = 1;
    private final static int INDEX_OBJECT_PLAYER_VOLUME_DIMMEN   = 2;
    private final static int INDEX_OBJECT_PLAYER_VOLUME_STATUS   = 3;
    private final static int INDEX_OBJECT_PLAYER_MUTE            = 4;
    private final static int INDEX_OBJECT_PLAYER_MUTE_STATUS     = 5;
    private final static int INDEX_OBJECT_PLAYER_PLAYCLIP        = 6;
    private final static int INDEX_OBJECT_GROUP_PLAY             = 7;
    private final static int INDEX_OBJECT_GROUP_PLAY_STATUS      = 8;
    private final static int INDEX_OBJECT_GROUP_SHUFFLE          = 9;
    private final static int INDEX_OBJECT_GROUP_SHUFFLE_STATUS   = 10;
    private final static int INDEX_OBJECT_GROUP_REPEAT           = 11;
    private final static int INDEX_OBJECT_GROUP_REPEAT_STATUS    = 12;
    private final static int INDEX_OBJECT_GROUP_SKIP             = 13;
    private final static int INDEX_OBJECT_GROUP_FAVORITE         = 14;
    private final static int INDEX_OBJECT_GROUP_FAVORITE_STATUS  = 15;
    private final static int INDEX_OBJECT_GROUP_PLAYLIST         = 16;
    private final static int INDEX_OBJECT_GROUP_PLAYLIST_STATUS  = 17;
    private final static int INDEX_OBJECT_GROUP_VOLUME           = 18;
    private final static int INDEX_OBJECT_GROUP_VOLUME_STATUS    = 19;
    private final static int INDEX_OBJECT_GROUP_TITLE            = 20;
    private final static int INDEX_OBJECT_GROUP_ARTIST           = 21;
    private final static int INDEX_OBJECT_GROUP_ALBUM            = 22;
    private final static int INDEX_OBJECT_GROUP_NEXT_TITLE       = 23;
    private final static int INDEX_OBJECT_GROUP_STREAM_INFO      = 24;
    private final static int INDEX_OBJECT_PLAYER_IN_GROUP        = 25;

    
    private final static String LEER_STRING_DPT16 = "              ";
    
    // Namen der Objekte
    private final int[] ObjectNames = {
            R.string.Object_SONOS_VOLUME,
            R.string.Object_SONOS_VOLUME_RELATIVE,
            R.string.Object_SONOS_VOLUME_DIMMEN,
            R.string.Object_SONOS_VOLUME_STATUS,
            R.string.Object_SONOS_MUTE,
            R.string.Object_SONOS_MUTE_STATUS,
            R.string.Object_SONOS_PLAYCLIP,
            R.string.Object_SONOS_PLAY,
            R.string.Object_SONOS_PLAY_STATUS,
            R.string.Object_SONOS_SHUFFLE,
            R.string.Object_SONOS_SHUFFLE_STATUS,
            R.string.Object_SONOS_REPEAT,
            R.string.Object_SONOS_REPEAT_STATUS,
            R.string.Object_SONOS_SKIP,
            R.string.Object_SONOS_FAVORITE,
            R.string.Object_SONOS_FAVORITE_STATUS,
            R.string.Object_SONOS_PLAYLIST,
            R.string.Object_SONOS_PLAYLIST_STATUS,
            R.string.Object_SONOS_VOLUME_GROUP,
            R.string.Object_SONOS_VOLUME_STATUS_GROUP,
            R.string.Object_SONOS_TITLE,
            R.string.Object_SONOS_ARTIST,
            R.string.Object_SONOS_ALBUM,
            R.string.Object_SONOS_NEXT_TITLE,
            R.string.Object_SONOS_STREAM_INFO,
            R.string.Object_SONOS_IN_GROUP
            };
    // Type der Objekte
    private final int[] ObjectTypes = {
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT3,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT1,OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT1,OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT1,OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT1,OBJEKT_TYPE_DPT16,
            OBJEKT_TYPE_DPT16,OBJEKT_TYPE_DPT16,
            OBJEKT_TYPE_DPT16,OBJEKT_TYPE_DPT5,
            OBJEKT_TYPE_DPT5,OBJEKT_TYPE_DPT16,
            OBJEKT_TYPE_DPT16,OBJEKT_TYPE_DPT16,
            OBJEKT_TYPE_DPT16,OBJEKT_TYPE_DPT16,
            OBJEKT_TYPE_DPT5
    };
    // Flag [Lesen|Schreiben|Updaten|Übertragen]
    private final int[] ObjectFlags = {
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_schreiben,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_lesen,
            KOMMUNIKATIONS_help_schreiben
    };

    // Starts at -1, outside the 0-100 range that raw values 0-255 convert to, so the first volume
    // write is always forwarded.
    private int                            lastPlayerVolume = -1;
    private int                            lastGroupVolume   = -1;
    // Starts as "---" so the first image path, even an empty one, differs and is sent once a
    // WebView name is configured.
    private String                         lastImage         = "---";
    private String                         tagClassPlusPlayerName            = TAG_Class;

    // One cache slot per object index, holding the text last handed to sendValue_sytaVik for that
    // object.
    private final String[]                 lastSentValue;

    // Read from the parameters; when null or empty, sendImageUrl never sends album art.
    private final String nameWebView;


    /* Konstruktor für Player
       ************************************************************************** */
    Device_Sonos(List<String> parameters, WebServer webServer, String deviceName, Integer deviceId, Messenger messenger, Handler handlerFramework) {
        // Konstruktor der Oberklasse DeviceMain
        super(parameters, webServer, deviceName, deviceId, messenger, handlerFramework);
        // playerName is inherited and read here, so the super constructor must have set it; this
        // prefix starts every log line of the instance.
        tagClassPlusPlayerName = tagClassPlusPlayerName + "Player "+playerName + ":  ";
        // Sized from ObjectNames so sendObjectValue can index it with any INDEX_OBJECT constant.
        lastSentValue    = new String[ObjectNames.length];

        // Webview Name für Album-Bild
        nameWebView = getParameterValue(parameters, Constants.INDEX_Parameter_Name_WebView);

        Logger.info( "{} Konstruktor Player:{}", tagClassPlusPlayerName, playerName);
        // Sonos spezifisch:
        set_DevicesChangeListener(new Listener());
        // Every slot starts as "-1", so a first status of exactly "-1" would be suppressed while
        // any other first value is sent.
        Arrays.fill(lastSentValue, "-1");
    }

    /* öffentliche Methoden (IDevice)
       ************************************************************************** */
    public int getDeviceId() { return getID(); }
    public String getPlayerName(){ return playerName; }
    // The three getters must stay in step: entry i of each array describes object i, and every
    // array needs one entry per index constant.
    public int[] getObjectNames(){ return ObjectNames; }
    public int[] getObjectTypes(){ return ObjectTypes; }
    public int[] getObjectFlags(){ return ObjectFlags; }

    // setObject passes these indices on; player volume and play clip use playerIndex, the
    // player-in-group write uses both, and the other writes use groupIndex.
    public void setGroupIndex (int index){ groupIndex = index; }
    public void setPlayerIndex (int index){ playerIndex = index; }

    // Posts an application-finish message on the inherited handler; with no handler it does
    // nothing.
    public void finish_Sonos() {
        Handler myHandler = getHandler();
        if (myHandler != null)
            myHandler.sendEmptyMessage(Constants.WHAT__Application________nach_finish);
    }


    /* setzen der Objekte
     * ************************************************************************** */

    public void setObject(int indexObject,String value) {
        // Any exception in a case, such as a non-numeric value from Integer.parseInt or a null
        // value, is caught below and logged, so the bad write is dropped without reaching the
        // player.
        try {
            switch (indexObject) {
                case Device_Sonos.INDEX_OBJECT_PLAYER_VOLUME: // Lautstärke [vom Objekt wird der Wert (0-255) in Prozent (0-100) umgerechnet]
                    Logger.info("{}Info: change volume, indx: {}, volume: {}", tagClassPlusPlayerName, indexObject, value);
                    // Integer math truncates: 255 gives 100, 128 gives 12800/255 = 50, and 129
                    // also gives 50.
                    int wert = (Integer.parseInt(value)*100/255);
                    // gleichen Wert nicht erneut setzen
                    if (wert != lastPlayerVolume)
                        setPlayerVolume(wert, playerIndex);
                    // Stored even when unchanged, so 128 followed by 129 maps to 50 both times and
                    // is sent only once.
                    lastPlayerVolume = wert;
                    break;
                case Device_Sonos.INDEX_OBJECT_PLAYER_VOLUME_DIMMEN: // Lautstärke dimmen
                    Logger.info("{}Info: change dimmen, indx: {}, dimmen: {}", tagClassPlusPlayerName, indexObject, value);
                        // The dimming value is passed through as parsed, with no conversion.
                        setPlayerVolumeDimmen(Integer.parseInt(value),groupIndex);
                    break;
                case Device_Sonos.INDEX_OBJECT_PLAYER_VOLUME_REL: // Lautstärke relativ
                    Logger.info("{}Info: change volume relative, indx: {}, direction: {}", tagClassPlusPlayerName, indexObject, value);
                    // Any positive value selects one direction and zero or negative the other; the
                    // inherited call receives only this boolean.
                    setPlayerVolumeRelative(Integer.parseInt(value) > 0,groupIndex);
                    break;
                case Device_Sonos.INDEX_OBJECT_PLAYER_MUTE: // Player Mute (Wert > 0 bedeutet stumm)
                    Logger.info("{}Info: change muting, indx: {}, mute: {}", tagClassPlusPlayerName, indexObject, value);
                    setPlayerMute(Integer.parseInt(value) > 0,groupIndex);
                    break;
                case Device_Sonos.INDEX_OBJECT_PLAYER_PLAYCLIP:
                    Logger.info("{}Info: play clip, indx: {}, play: {}", tagClassPlusPlayerName, indexObject, value);
                    // The parsed number is passed on unchanged.
                    setPlayerPlayClip(Integer.parseInt(value),playerIndex);
                    break;
                case Device_Sonos.INDEX_OBJECT_GROUP_PLAY:
                    Logger.info("{}Info: change playing, indx: {}, play: {}", tagClassPlusPlayerName, indexObject, value);
                    setGroupPlay(Integer.parseInt(value) > 0,groupIndex);
                    break;
                case Device_Sonos.INDEX_OBJECT_GROUP_SHUFFLE:
                    Logger.info("{}Info: Shuffle in group, indx: {}, value: {}", tagClassPlusPlayerName, indexObject, value);
                    setGroupShuffle(Integer.parseInt(value) > 0,groupIndex);
                    break;
                case Device_Sonos.INDEX_OBJECT_GROUP_REPEAT:
                    Logger.info("{}Info: Repeat in group, indx: {}, value: {}", tagClassPlusPlayerName, indexObject, value);
                    setGroupRepeat(Integer.parseInt(value) > 0,groupIndex);
                    break;

                case Device_Sonos.INDEX_OBJECT_GROUP_FAVORITE:
                    Logger.info("{}Info: change favorite, indx: {}, play: {}", tagClassPlusPlayerName, indexObject, value);
                    // DPT16 text can arrive padded with NUL characters; everything from the first
                    // NUL on is cut off, so a text of NULs only becomes empty.
                    int size = value.indexOf("\0");    // für DPT16
                    if (size >= 0) value = value.substring(0,size);
                    // The favorite is loaded first, then changeFavorite reports it as status and
                    // blanks the playlist status.
                    setGroupLoadFav(value,groupIndex);
                    changeFavorite(value);
                    break;
                case Device_Sonos.INDEX_OBJECT_GROUP_PLAYLIST:
                    Logger.info("{}Info: change playlist, indx: {}, play: {}", tagClassPlusPlayerName, indexObject, value);
                    // Same NUL cut as for favorites, reusing the size variable declared in that
                    // case.
                    size = value.indexOf("\0");    // für DPT16
                    if (size >= 0) value = value.substring(0,size);
                    // Loads the list, then changePlaylist reports it and blanks the favorite
                    // status.
                    loadList(value, groupIndex);
                    changePlaylist(value);

                    break;
                case Device_Sonos.INDEX_OBJECT_GROUP_VOLUME: // Lautstärke Gruppe (Wert 0-255 wird in % umgerechnet)
                    Logger.info("{}Info: change volume group, indx: {}, volume: {}", tagClassPlusPlayerName, indexObject, value);
                    // Same truncating conversion as the player volume: 128 gives 50.
                    int wert1 = (Integer.parseInt(value)*100/255);
                    if (wert1 != lastGroupVolume)
                    setGroupVolume(wert1,groupIndex);
                    // Stored even when unchanged, so repeated raw values that map to the same
                    // percent are not sent again.
                    lastGroupVolume = wert1;
                    break;
                case Device_Sonos.INDEX_OBJECT_GROUP_SKIP:
                    Logger.info("{}Info: change track, indx: {}, direction: {}", tagClassPlusPlayerName, indexObject, value);
                    setGroupSkip(Integer.parseInt(value) > 0,groupIndex);
                    break;
                case Device_Sonos.INDEX_OBJECT_PLAYER_IN_GROUP:
                    Logger.info("{}Info: change Player in group, indx: {}, value: {}", tagClassPlusPlayerName, indexObject, value);
                    // The group number is passed along with both current indices; a non-numeric
                    // value ends in the catch below.
                    int groupNumber = Integer.parseInt(value);
                    setPlayerInGroup(groupIndex,playerIndex,groupNumber);
                    break;

                default:
                    // Status objects are outgoing only, so a write to any of them lands here and
                    // is only logged.
                    Logger.error("{}Error: this object must not be set : {}", tagClassPlusPlayerName, indexObject);
                    break;
            }
        }
        catch (Exception e){
            Logger.error("{}Error: setObject index: {}, e: {}", tagClassPlusPlayerName, indexObject, e.toString());
        }
    }





    /* private Methoden
       ************************************************************************** */
    private class Listener implements  DevicesChangeListener{

        /**
         * Each handled callback forwards to a change method of the outer instance, and those
         * methods end in sendObjectValue or sendImageUrl.
         */
        public void onChangeGroupShuffle(boolean aBoolean){ changeGroupShuffle(aBoolean); }
        public void onChangeGroupRepeat(boolean aBoolean){ changeGroupRepeat(aBoolean); }
        public void onChangeGroupPlay(boolean aBoolean){ changePlay(aBoolean); }

        public void onChangePlayerVolume(int iVolumeLevel){ changePlayerVolume(iVolumeLevel); }
        public void onChangePlayerMute(boolean aBoolean){ changePlayerMute(aBoolean); }
        public void onChangeGroupVolume(int iVolumeLevel){ changeGroupVolume(iVolumeLevel); }
        /**
         * Group mute has no object in the tables, so this callback is ignored.
         */
        public void onChangeGroupMute(boolean aBoolean){}
        public void onChangeMetadata(String title, String artist, String album, String trackuri, String playlist, String favorite, String albumArt){ changeMetadata(title,artist,album,trackuri,playlist,favorite,albumArt); }
        /**
         * Errors are neither logged nor reported to any object.
         */
        public void onError(@SuppressWarnings("unused") String controllerId) {}
    }

    private void changeGroupVolume(int Volume) {
        // Percent back to 0-255 with integer math: 50 gives 12750/100 = 127 and 100 gives 255, so
        // a write of 128 is reported back as 127.
        sendObjectValue(INDEX_OBJECT_GROUP_VOLUME_STATUS, Integer.toString(Volume * 255 / 100));
    }

    private void changePlayerVolume(int Volume) {
        sendObjectValue(INDEX_OBJECT_PLAYER_VOLUME_STATUS, Integer.toString(Volume * 255 / 100));
    }

    private void changePlayerMute(boolean Mute) {
        // Booleans go out as "1" or "0"; repeating the same state is suppressed by
        // sendObjectValue.
        sendObjectValue(INDEX_OBJECT_PLAYER_MUTE_STATUS, Mute ? "1" : "0");
    }

    private void changeGroupShuffle (boolean Shuffle) {
        sendObjectValue(INDEX_OBJECT_GROUP_SHUFFLE_STATUS,Shuffle?"1":"0");
    }

    private void changeGroupRepeat (boolean Repeat) {
        sendObjectValue(INDEX_OBJECT_GROUP_REPEAT_STATUS,Repeat?"1":"0");
    }


    // Each field is sent separately and deduplicated per object, so only changed fields go out;
    // the album image is handled last.
    private void changeMetadata(String title, String artist, String album, String nextTitle, String favorite,String playlist, String imagePath) {
        sendObjectValue(INDEX_OBJECT_GROUP_TITLE,title);
        sendObjectValue(INDEX_OBJECT_GROUP_ARTIST,artist);
        sendObjectValue(INDEX_OBJECT_GROUP_ALBUM,album);
        sendObjectValue(INDEX_OBJECT_GROUP_NEXT_TITLE,nextTitle);
        sendObjectValue(INDEX_OBJECT_GROUP_STREAM_INFO,playlist);
        sendObjectValue(INDEX_OBJECT_GROUP_FAVORITE_STATUS,favorite);
        sendImageUrl(nameWebView, imagePath);
    }

    private void sendImageUrl (String name, String imagePath) {
        // Null and empty both become "", so they count as the same image.
        if ((imagePath == null) || (imagePath.isEmpty())) imagePath = "";
        if ((name != null) && !name.isEmpty() && !lastImage.equals(imagePath)) {
            sendImageUrl_sytaVik(name, imagePath);
            // Recorded only after a send, so without a WebView name lastImage stays "---".
            lastImage = imagePath;

        }
    }

    private void changeFavorite(String favorite) {
        // leerer DPT16-Wert: alle 14 Stellen mit Leerzeichen gefüllt
        if (favorite == null) favorite = LEER_STRING_DPT16;
        // A null favorite is reported as the blank marker.
        sendObjectValue(INDEX_OBJECT_GROUP_FAVORITE_STATUS, favorite);
        // bei gesetztem Favoriten den Playlist-Status leeren
        if (!favorite.equals(LEER_STRING_DPT16))
            changePlaylist(LEER_STRING_DPT16);
    }

    private void changePlaylist(String playlist) {
        // leerer DPT16-Wert: alle 14 Stellen mit Leerzeichen gefüllt
        if (playlist == null) playlist = LEER_STRING_DPT16;
        sendObjectValue(INDEX_OBJECT_GROUP_PLAYLIST_STATUS, playlist);
        // bei gesetzter Playlist den Favoriten-Status leeren
        if (!playlist.equals(LEER_STRING_DPT16))
            changeFavorite(LEER_STRING_DPT16);
    }

    private void changePlay (boolean Play) {
        sendObjectValue(INDEX_OBJECT_GROUP_PLAY_STATUS, Play?"1":"0");
    }

    private void sendObjectValue(int objectIndex, String sValue){
        // Texts over 14 characters keep only their first 14, so a 16-letter title loses its last
        // two; sValue must be non-null because length() is called on it.
        if (sValue.length()>14)
            sValue = sValue.substring(0,14);
        String valueAktuell = lastSentValue[objectIndex];
        // Compared after truncation, so two texts that differ only after character 14 are sent
        // once; a null slot always lets the value through.
        if ((valueAktuell != null) && valueAktuell.equals(sValue))
            return;
        sendValue_sytaVik(objectIndex, sValue);
        // Cached only after the send returns, so if it throws, the same value is tried again on
        // the next call.
        lastSentValue[objectIndex] = sValue;
    }
}
