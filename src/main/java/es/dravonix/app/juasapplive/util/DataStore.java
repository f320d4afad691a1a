/*
 * Holds constants and mutable static state shared across the app: server endpoint paths, SIP and
 * STUN settings, screen names, preference and GCM keys, and call state read and written by
 * PhoneBroadcastReceiver and other components. The fields are plain public statics with no
 * accessors, so every reader sees the last write, and the values last only as long as the process.
 */
package es.dravonix.app.juasapplive.util;

import android.app.Activity;

import com.norvanix.fpwcsapi.session.Call;
import com.norvanix.fpwcsapi.session.Session;

import org.json.JSONObject;

public class DataStore {
	
	/**
	 * Proxy_Host and realm start as null until they are assigned.
	 */
	public static String Proxy_Host;
	public static final String Sip_PORT = "15060";
	public static boolean appInBckg = true;
	/**
	 * The endpoint constants here are host-relative paths under /lua/juasapplive.
	 */
	public static final String GENERATE_BROMA = "/lua/juasapplive/user/generate_task";
	public static final String GET_MEMBERSHIP = "/lua/juasapplive/user/getMembershipInfo";
	public static String MAV = "Probando MAV Sesion: ";
	public static final String SIP_SERVER = "/lua/juasapplive/asterisk/sip_server";
	public static final String SAVE_TOKEN = "/lua/juasapplive/user/add_adr_token";
	public static final String ADD_PURCHASE_LUA = "/lua/juasapplive/purchase/adr/add";
	public static final String CREATE_TASK_URL = "/lua/juasapplive/user/create_sip_task";
	public static final String CREATE_USER_URL = "/lua/juasapplive/user/create";
	public static final String GET_CREDIT_URL="/lua/juasapplive/user/getCredit";
	public static final String SOUNDS = "/lua/juasapplive/get_sounds";
	
	public static boolean closeApp = false;
	public static final String DELETE_BROMA = "/lua/juasapplive/user/modify_task";
	public static final String GET_PHONE_NUMBER_URL = "/lua/juasapplive/phone_nums/phone_nums_2";
	public static final String GET_STATUS = "/lua/juasapplive/get_status";
	public static final String GET_USER_TASKS = "/lua/juasapplive/user/get_user_tasks";
	public static boolean DBG = true;
	public static final String ADD_RECOMMENDER = "/lua/juasapplive/user/addRecommender";
	public static final String username = "YOUR_SIP_USERNAME";
	public static String realm;
	public static final String pass = "YOUR_SIP_PASSWORD";
	/**
	 * A public STUN server and its port, both kept as strings.
	 */
	public static final String stunserver = "stun.l.google.com";
	public static final String stunport = "19302";
	/**
	 * The shared SIP session and the current call, both null until assigned.
	 */
	public static Session session;
	public static Call call;
	/**
	 * PhoneBroadcastReceiver acts only while this is true, and sets it back to false when an
	 * off-hook call goes idle.
	 */
	public static boolean isMyCall = false;
	public static boolean newUser = false;
	/**
	 * Holds the last TelephonyManager state string seen by the receiver. Starting empty lets the
	 * first OFFHOOK pass the receiver's check that the phone is not already off-hook.
	 */
	public static String lastPhoneState = "";
	public static final String SPLASH_SCREEN_NAME = "Splash";
	public static final String CREATE_TASK_SCREEN_NAME = "Generar Broma";
	public static final String PREFS_NAME = "juasapplive_prefs";
	public static final String JOKES_SCREEN_NAME = "Mis Bromas";
	public static final String PURCHASES_SCREEN_NAME = "Compras";
	public static final String HELP_SCREEN_NAME = "Mail";
	public static final String CONFIG_SCREEN_NAME = "Configuracion";
	public static final String TERMS_SCREEN_NAME = "Términos y Condiciones";
	public static String UNIVERSE = "juasapplive";
	public static String country = "";
	public static JSONObject myUserData = null;
	public static int lastCredit = 0;
	public static String CURRENCY = "";
	public static int active = 0;
	public static String phoneDest = "";
	public static String phoneContact = "Juasapp Live";
	
	/** 
	 * GCM Const
	 */
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	public static final String RECOMMEND_SCREEN_NAME = "Member get Member";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String gplay_url = "http://goo.gl/B4kcZQ";
	public static final String mfKey = "YOUR_ANALYTICS_KEY";
	/**
	 * PhoneBroadcastReceiver finishes this activity and resets it to null when a flagged call
	 * hangs up.
	 */
	public static Activity callActivity = null;
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	/**
	 * Unlike the relative paths above, this is a full URL with a host and a port.
	 */
	public static final String announcesURL = "http://master.example:8080/lua/juasapplive/announces/adr";
	public static boolean fromPurchase = false;
	public static String LLAMANDO = "Llamada";
	public static String joke_to_play = "";
}
