package com.melridor.service;

import android.service.notification.NotificationListenerService;

/**
 * Forwards phone, SMS and app notifications to the connected device, as NotificationSetActivity's
 * prefs choose. The bands' firmware versions come from their handshakes.
 */
public class GoFITGOLiFENotificationListenerService extends NotificationListenerService {

    private static String careFirmwareVersion;
    private static String careXFirmwareVersion;

    public static void setCareFirmwareVersion(String version) {
        careFirmwareVersion = version;
    }

    public static void setCareXFirmwareVersion(String version) {
        careXFirmwareVersion = version;
    }
}
