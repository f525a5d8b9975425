/*
 * Holds string constants shared across the app: preference keys for device settings and names for
 * events about server sync, device connection and state, sensor readings, calibration, firmware
 * upgrade, auto-play and focus changes. Each value is a dotted name under one common prefix.
 * Components that send and receive the same event must use the same constant. The class has no
 * methods or state beyond these constants.
 */
package com.sytabex.airmentor.util;

public class Messages
{

	/**
	 * Preference keys; a value stored under one of these strings is found again only through the
	 * identical string, so renaming a constant keeps it working but changing its text does not.
	 */
	public final static String PREFERENCE_SOUND_NOTIFICATION = "com.sytabex.planair.device.reference.soundnotification";
	public final static String PREFERENCE_SLEEP_MODE = "com.sytabex.planair.device.reference.sleepMode";
	public final static String PREFERENCE_LIGHT = "com.sytabex.planair.device.reference.light";
	public final static String PREFERENCE_POWER = "com.sytabex.planair.device.reference.power";

	/**
	 * Names for server sync results, a missing network and device version or model changes.
	 */
	public final static String SYNC_KNOWLEDGE_FROM_SERVER = "com.sytabex.planair.server.syncknowledge";
	public final static String SYNC_MESSAGES_FROM_SERVER = "com.sytabex.planair.server.syncmessages";
	public final static String SYNC_NO_NETWORK_AVAILABLE = "com.sytabex.planair.server.networkunavailable";
	public final static String DEVICE_VERSION_CHANGED = "com.sytabex.planair.device.versionchanged";
	public final static String DEVICE_MODEL_CHANGED = "com.sytabex.planair.device.modelchanged";

	/**
	 * Names for service control, device commands and their replies; several come in groups sharing
	 * one base string, such as the CO2 calibration request and its done name, or the firmware
	 * upgrade request with its progress, status and follow-up names.
	 */
	public final static String SERVICE_TERMINAT = "com.sytabex.planair.service.terminate";
	public final static String SERVICE_GET_HISTORY = "com.sytabex.planair.service.gethistory";
	public final static String CHECK_SERVICES = "com.sytabex.planair.server.check";
	public final static String CHECK_SERVICES_ACK = "com.sytabex.planair.server.check.aqk";
	public final static String DEVICE_NAME_UPDATE = "com.sytabex.planair.device.rename";
	public final static String DEVICE_CONNECTION = "com.sytabex.planair.device.connection";
	public final static String DEVICE_BINDDING_CHANGED = "com.sytabex.planair.device.binddingchanged";
	public final static String REQ_AQX_UPDATE = "com.sytabex.planair.device.regaqxupdate";
	public final static String REQ_AQX_CO2_CALIVRATION = "com.sytabex.planair.device.reqco2calibration";
	public final static String REQ_AQX_CO2_CALIVRATION_DONE = "com.sytabex.planair.device.reqco2calibration.done";
	public final static String REQ_FIREWARE_UPGRADE = "com.sytabex.planair.device.reqfirewareupgrade";
	public final static String PROGRESS_FIREWARE_UPGRADE = "com.sytabex.planair.device.progressfirewareupgrade";
	public final static String REQ_FIREWARE_UPGRADE_STATUS = "com.sytabex.planair.device.reqfirewareupgrade.status";
	public final static String REQ_FIREWARE_UPGRADE_ABORD = "com.sytabex.planair.device.reqfirewareupgrade.abord";
	public final static String REQ_AQX_DETECT = "com.sytabex.planair.device.reqaqxdetect";
	public final static String REQ_DEVICE_HISTORY_DONE = "com.sytabex.planair.device.regaqxhistory.complete";
	public final static String DEVICE_AQX_NOTIFICATION = "com.sytabex.planair.device.aqxnotification";
	public final static String DEVICE_AQX_UPDATE = "com.sytabex.planair.device.aqxupdate";
	public final static String LOCATION_AQX_UPDATE = "com.sytabex.planair.location.aqxupdate";

	/**
	 * Names for the auto-play and picture demo controls and for a proxy configuration change.
	 */
	public final static String AUTO_PLAY_NEXT = "com.sytabex.planair.autoplay";
	public final static String AUTO_PLAY_CHANGE_MODE = "com.sytabex.planair.autoplay.changemode";
	public final static String LANDSCAPE_RESUME_AUTO_PLAY = "com.sytabex.planair.autoplay.resumeautoplay";
	public final static String LANDSCAPE_STOP_AUTO_PLAY = "com.sytabex.planair.autoplay.stopautoplay";
	public final static String AUTO_PLAY_PIC_DEMO = "com.sytabex.planair.picDemo";
	public final static String AUTO_PLAY_PIC_DEMO_RESUME = "com.sytabex.planair.picDemo.resume";
	public final static String CHT_PROXY_CONFIGURATION_CHANGE = "com.sytabex.planair.cht.proxy.change";

	public final static String HOME_FOCUS_CHANGED = "com.sytabex.planair.homefocuas.changed";
}
