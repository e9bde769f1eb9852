/*
 * Collects shared values in one class: two credential strings, a license device count, a bundle
 * key with two start-reason values, clip and dimming limits, positions in a parameter list, and
 * numeric "what" codes. Every member is static final, so each is a compile-time constant.
 */
package com.sytavik.sytavik_sonos;

class Constants {
    static final String SONOS_ClientKey =" eigenen Key einsetzen.";
    static final String SONOS_Secret =" eigenes Seacret einsetzen.";
	static final int COUNT_DEVICE_WITHOUT_LICENSE =1;
    /**
     * The only public member, so this key is the only one reachable from outside the package.
     */
    public static final String BundleStart ="Start";
    static final String Start_durch_kein_activity_beenden ="beenden";
    static final String Start_durch_kein_sytaVik_vorhanden ="kein_sytavik";
    static final int MAX_COUNT_Clip=5;
    static final int STEP_RELATIVE_DIMMEN=5;


    /**
     * Indexes 0 to 6 are consecutive, then the web view name jumps to 11, leaving 7 to 10 unnamed
     * here.
     */
    static final int INDEX_PARAM_NAME_PLAYER=0;
    static final int INDEX_PARAM_VOLUME_RELATIVE=1;
    static final int INDEX_PARAM_VOLUME_TIME_RAMP=2;
    static final int INDEX_Parameter_updateTime = 3;
    static final int INDEX_Parameter_ScrollTime = 4;
    static final int INDEX_Parameter_Volume_Clip=5;
    static final int INDEX_Parameter_start_Clip=6;
    static final int INDEX_Parameter_Name_WebView=11;


    /**
     * Codes run 200 to 215 without gaps, then finish takes 218. All values stay distinct so a
     * switch can tell them apart.
     */
    static final int WHAT__Application________nach_Timer_update_Status = 200;
    static final int WHAT__Application________nach_set_PlayerVolume = 201;
    static final int WHAT__Application________nach_rel_Volume = 202;
    static final int WHAT__Application________nach_mute = 203;
    static final int WHAT__Application________nach_play = 204;
    static final int WHAT__Application________nach_shuffle = 205;
    static final int WHAT__Application________nach_repeat = 206;
    static final int WHAT__Application________nach_skip = 207;
    static final int WHAT__Application________nach_load_favorite = 208;
    static final int WHAT__Application________nach_load_list = 209;
    static final int WHAT__Application________nach_play_clip = 210;
    static final int WHAT__Application________nach_dimm_Volume = 211;
	static final int WHAT__Application________nach_dimm_Volume_Time = 212;
	static final int WHAT__Application________nach_set_GroupVolume= 213;
	static final int WHAT__Application________nach_PlayerInGroup= 214;
	static final int WHAT__Application________nach_Timer_scroll= 215;
	static final int WHAT__Application________nach_finish= 218;

}
