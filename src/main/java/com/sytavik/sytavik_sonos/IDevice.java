/*
 * Device contract: player and group indices, id, object type/name/flag arrays, player name, object
 * writes, finish_Sonos.
 */
package com.sytavik.sytavik_sonos;

public interface IDevice {
  void setPlayerIndex(int i);
  void setGroupIndex(int i);
  int getDeviceId();
  int[] getObjectTypes();

  int[] getObjectNames();
  int[] getObjectFlags();
  String getPlayerName();
  void setObject (int obj, String wert);

  void finish_Sonos();
}
