package com.sytavik.sytavik_sonos;

/** *****************************************************************************
 * <p>Objekt-Typ:
 * - 5   ,1Byte 0-255
 * - 1   ,Bit
 * - 3   ,3Bit dimmen
 * - 16  ,14Byte Text
 * ************************************************************************** */


class Externe_APPs_Konstanten {

    /* Actions und Notification ***************************************** */
    /* ************************************************************************** */

    public interface ACTION {
        /**
         * Intent action strings must match the receiving framework exactly.
         */
        String MAIN_ACTION = "com.sytavik.sytavik_framework.action.main";
        String STARTFOREGROUND_ACTION = "com.sytavik.sytavik_framework.action.startforeground";
        String STOPFOREGROUND_ACTION = "com.sytavik.sytavik_framework.action.stopforeground";
        String ACTION_COPY_LOGGER_FILES = "com.sytavik.sytavik_framework.action.copyLoggerFiles";

        // Notification
        String STOP_Service = "StopService";
    }

    public interface NOTIFICATION_ID {
        //Identifikationsnummer für Notification
        public static final int NOTIFICATION_Channel_ID_integer = 209;
        /**
         * Channel id string and numeric id are used together for the foreground notification.
         */
        public static final String NOTIFICATION_Channel_ID = "sytaVik";
    }


    /* Schlüssel im Bundle ***************************************** */
    /* ************************************************************************** */

    // Typen von Daten im Bundle
    static final String BUNDEL_Element_ID = "Element_ID";                                               // Element dessen Graphik aktualisiert werden muss
    static final String BUNDEL_Objekt_Wert_von_Extern_nach_sytaVik = "Objekt_Wert_to_sytaVik";      // Wert, der an sytaVik übergeben wird
    static final String BUNDEL_Objekt_update_nach_Extern_von_sytaVik = "Objekt_update_from_sytaVik";
    static final String BUNDEL_Objekt_Wert_nach_Extern_von_sytaVik = "Objekt_Wert_from_sytaVik";
    /**
     * The key ends with a space, and both sides must use the exact same string.
     */
    static final String BUNDEL_Objekt_NAME = "Objekt_NAME ";                                            // Name des sytaVik-Objekts
    static final String BUNDEL_Objekt_Type = "Objekt_Type";                                             // Typ des sytaVik-Objekts
    static final String BUNDEL_Objekt_Flag = "Objekt_Flag";                                             // Kommunikationsflag des sytaVik-Objekts
    private static final int KOMMUNIKATIONS_FLAG_Kommunikation = 1;                                     // Flag: hat das Objekt eine Kommunikationsverbindung mit sytaVik
    private static final int KOMMUNIKATIONS_FLAG_Lesen = 2;                                             // Flag: kann das Objekt einen Wert lesen
    private static final int KOMMUNIKATIONS_FLAG_Schreiben = 4;                                         // Flag: kann das Objekt einen Wert beim EXTERN setzen
    private static final int KOMMUNIKATIONS_FLAG_Uebertragen = 8;                                       // Flag: kann das Objekt einen Wert übertragen
    private static final int KOMMUNIKATIONS_FLAG_Aktualisieren = 16;                                    // Flag: Wert wird aktualisiert
    /**
     * Write objects combine 4+1+8+16 = 29.
     */
    static final int KOMMUNIKATIONS_help_schreiben = KOMMUNIKATIONS_FLAG_Schreiben + KOMMUNIKATIONS_FLAG_Kommunikation + KOMMUNIKATIONS_FLAG_Uebertragen + KOMMUNIKATIONS_FLAG_Aktualisieren;

    /**
     * Read objects combine 1+2+8 = 11, with no update flag.
     */
    static final int KOMMUNIKATIONS_help_lesen = KOMMUNIKATIONS_FLAG_Kommunikation + KOMMUNIKATIONS_FLAG_Lesen + KOMMUNIKATIONS_FLAG_Uebertragen;
    /**
     * Type numbers match the KNX datapoint main types listed in the header: 1 bit, 3-bit dimming,
     * 1 byte, 14-byte text.
     */
    static final int OBJEKT_TYPE_DPT1 = 1;
    static final int OBJEKT_TYPE_DPT3 = 3;
    static final int OBJEKT_TYPE_DPT5 = 5;
    static final int OBJEKT_TYPE_DPT16 = 16;

    static final String BUNDEL_Objekt_Info = "Info";

    // Daten aus dem sytaVik-Element
    static final String BUNDEL_Service_Name = "Service_Name";
    static final String BUNDEL_Logger_Level = "Logger_Level";
    static final String BUNDEL_APP_Name_ggf_Geraet = "Geraet";                                          // APPName bzw. Gerätename
    static final String BUNDEL_Package_Name = "Package_Name";                                           // PackageName
    static final String BUNDEL_Parameter = "Parameter";
    static final String BUNDEL_Name_from_WebView = "Name_WebView";                                      // Name der übergeben wurde
    static final String BUNDEL_URL_from_WebView = "URL_WebView";                                        // URL der übergeben wurde

    // App spezifische
    static final String BUNDEL_APP_Name = "APP_Name";


    /* Customer WHAT zur Kommunikation mit sytaVik ***************************************** */
    /* ************************************************************************** */

    static class WHAT_Extern{

        /**
         * Codes 1xx are Message.what values exchanged with sytaVik; 1xxx are internal timer and
         * restart messages. Values must stay unique across both groups.
         */
        static final int WHAT__sytaVik_____von__EXTERN_send_Objekt = 101;             // Wert eines Objekts wird vom Gerät/APP ermittelt
        static final int WHAT__sytaVik_____von__EXTERN_get_Parameter = 102;           // sytaVik fragt Parameter ab
        static final int WHAT__sytaVik_____von__EXTERN_set_Info = 103;                // ein Informationsstring wird zu einem Objekt geschickt
        static final int WHAT__sytaVik_____von__EXTERN_set_Objektname = 107;          // Name eines Objekts wird geändert
        static final int WHAT__sytaVik_____von__EXTERN_set_parameter_end = 122;

        static final int WHAT__sytaVik_____nach_EXTERN_set_Parameter = 100;
        static final int WHAT__sytaVik_____nach_EXTERN_APP_beenden = 105;
        static final int WHAT__sytaVik_____nach_EXTERN_set_Objektwerte = 108;
        static final int WHAT__sytaVik_____nach_EXTERN_set_all_Parameter = 111;
        static final int WHAT__sytaVik_____von__EXTERN_Watchdog = 119;
        static final int WHAT__sytaVik_____nach_EXTERN_Watchdog = 120;
        static final int WHAT__sytaVik_____nach_EXTERN_set_URL_in_WebView = 121;
        static final int WHAT__sytaVik_____von__EXTERN_no_License = 123;              // Abgelaufene Lizenz
        static final int WHAT__sytaVik_____von__EXTERN_set_Logger_Level = 126;        // Logleveländerung von sytaVik


        static final int WHAT__EXTERN________nach_EXTERN_Restart_Send_to_sytaVik = 1003;
        static final int WHAT__EXTERN________nach_EXTERN_Restart_Timer_update = 1004;
        public static final int WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden = 1023;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt = 1001;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_Watchdog = 1002;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_Notification = 1005;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_finish_1 = 1007;
        static final int WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte = 1000;
    }
}
