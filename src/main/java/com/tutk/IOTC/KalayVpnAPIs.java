/*
 * Java binding for the native VPN library. loadKalayVpnLib loads three shared libraries, either
 * the release names or the "T"-suffixed debug names. After that, the static native methods can be
 * called, and most of them return int status codes matching the KVPN_ER_ constants, where 0 means
 * no error and negative values mean failures. Calling any native method before its library is
 * loaded throws UnsatisfiedLinkError.
 */
package com.tutk.IOTC;

public class KalayVpnAPIs {

	/**
	 * Loads IOTCAPIs, RDTAPIs and then KalayVpnAPIs in that order. For example, debug=true loads
	 * IOTCAPIsT, RDTAPIsT and KalayVpnAPIsT.
	 */
	public static void loadKalayVpnLib(boolean debug) {
		if (!debug) {
			loadNativeLibrary("IOTCAPIs");
			loadNativeLibrary("RDTAPIs");
			loadNativeLibrary("KalayVpnAPIs");
		} else {
			loadNativeLibrary("IOTCAPIsT");
			loadNativeLibrary("RDTAPIsT");
			loadNativeLibrary("KalayVpnAPIsT");
		}
	}

	/**
	 * Catches UnsatisfiedLinkError and only prints it, so one missing library does not stop the
	 * remaining loads. The failure then appears later, as an UnsatisfiedLinkError, when a native
	 * method from that library is called.
	 */
	private static void loadNativeLibrary(String libName) {
		try {
			System.loadLibrary(libName);
		} catch (UnsatisfiedLinkError e) {
			System.out.println("loadLibrary (" + libName + ") failed, " +
					e.getMessage());
		}
	}


	/* ======================Error Code================== */
	public static final int KVPN_ER_NoERROR                                = 0;
	/**
	 * The codes run contiguously from -1 down to -31, so compare against these constants rather
	 * than testing ranges.
	 */
	public static final int KVPN_ER_INTERNAL_MODULE_FAIL                   = -1;
	public static final int KVPN_ER_NOT_INITIALIZED                        = -2;
	public static final int KVPN_ER_ALREADY_INITIALIZED                    = -3;
	public static final int KVPN_ER_BIND_NOT_CALLED                        = -4;

	//UID related error code
	public static final int KVPN_ER_UID_UNLICENSE                          = -5;
	public static final int KVPN_ER_INVALID_KSID                           = -6;
	public static final int KVPN_ER_LISTEN_TIMEOUT                         = -7;
	public static final int KVPN_ER_CANNOT_FIND_SERVER                     = -8;
	//Session related error code
	public static final int KVPN_ER_SESSION_CLOSE_BY_REMOTE                = -9;
	public static final int KVPN_ER_REMOTE_TIMEOUT_DISCONNECT               = -10;
	public static final int KVPN_ER_DEVICE_NOT_LISTENING                    = -11;
	public static final int KVPN_ER_NETWORK_UNREACHABLE                     = -12;
	public static final int KVPN_ER_FAIL_SETUP_RELAY                        = -13;

	public static final int KVPN_ER_NOT_SUPPORT_RELAY                       = -14;
	public static final int KVPN_ER_INVALID_ARG                             = -15;
	public static final int KVPN_ER_SESSION_CLOSED                          = -16;
	public static final int KVPN_ER_ABORTED                                 = -17;
	public static final int KVPN_ER_EXCEED_MAX_PACKET_SIZE                  = -18;

	public static final int KVPN_ER_RESOURCE_ERROR                          = -19;
	public static final int KVPN_ER_SYSTEM_SOCKET_ERROR                     = -20;
	public static final int KVPN_ER_PORTMAPPING_ID_NOT_EXIST                = -21;
	public static final int KVPN_ER_PORTMAPPING_SERVICE_NOT_SUPPORT         = -22;
	public static final int KVPN_ER_AUTH_FAIL                               = -23;
	public static final int KVPN_ER_AUTH_INVALID_ACCOUNT_PWD                = -24;
	public static final int KVPN_ER_AUTH_INVALID_ACCOUNT_PWD_LEN            = -25;
	public static final int KVPN_ER_INVALID_KALAYVPN_MANAGER                = -26;
	public static final int KVPN_ER_EXCEED_MAX_AVAILABLE_CONNECTIONS        = -27;
	public static final int KVPN_ER_SERVER_NOT_RESPONSE                     = -28;
	public static final int KVPN_ER_NO_SERVER_LIST                          = -29;
	public static final int KVPN_ER_MASTER_NOT_RESPONSE                     = -30;
	public static final int KVPN_ER_DEVICE_IS_SLEEP                         = -31;
	/* ======================================================== */

	/* ============================Opts========================*/
	public static native int KalayVPN_Initialize(int remote_conn_timeout);
	public static native int KalayVPN_DeInitialize();
	public static native int KalayVPN_Set_Log_Path(String path, int size);
	/**
	 * The KVManager returned here is the handle that SetConfigOpt, StartService, StopService,
	 * PortMapping_Service and RemovePortMapping take.
	 */
	public static native KVManager KalayVPN_GetManager(int kv_id);
	/**
	 * config_type is passed as the enum itself, not its getValue() int.
	 */
	public static native int KalayVPN_SetConfigOpt(KVConfigType config_type, KVManager manager, int value);
	public static native String KalayVPN_GetVersion();

	/* ============================IP Apis ======================== */
	public static native int KalayVPN_Bind(String ID);
	/**
	 * The timeout is given in seconds, as the parameter name states.
	 */
	public static native int KalayVPN_Listen( int timeout_sec);
	public static native int KalayVPN_Connect( String targetID,  String access_code,  String forward_id);
	public static native int KalayVPN_Connect_Stop();
	public static native int KalayVPN_StartService( KVManager manager,  boolean enable);
	public static native int KalayVPN_StopService( KVManager manager);
	/**
	 * Takes a session handle as an int, as does GetConnInfo's psessId.
	 */
	public static native int KalayVPN_Disconnect( int session_handle);
	public static native int KalayVPN_GetConnInfo( int psessId,  KVConnInfo connInfo);
	/**
	 * The service is passed as a KVServiceType enum value, with the local and remote ports given
	 * as plain ints.
	 */
	public static native int KalayVPN_PortMapping_Service( KVServiceType service_type,  KVManager manager,  int local_port,  int remote_port);
	/**
	 * mapping_id identifies the port mapping to remove on the given manager.
	 */
	public static native int KalayVPN_RemovePortMapping( KVManager manager,  int mapping_id);

}
