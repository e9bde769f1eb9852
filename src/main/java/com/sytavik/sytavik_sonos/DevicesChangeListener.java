/*
 * Callbacks reporting player and group state changes; Device_Sonos implements them to update its
 * status objects and ignores group mute and onError.
 */
package com.sytavik.sytavik_sonos;

public interface DevicesChangeListener
{
    void onChangeGroupVolume(int volume);

    void onChangePlayerMute(boolean mute);

    void onChangePlayerVolume(int volume);

    void onChangeGroupPlay(boolean play);

    void onChangeGroupMute(boolean mute);

    void onChangeGroupShuffle(boolean shuffle);

    void onChangeGroupRepeat (boolean repeat);

    void onChangeMetadata(String title, String artist, String album, String trackuri, String playlist, String favorite, String albumArt);


    void onError(String e);
}
