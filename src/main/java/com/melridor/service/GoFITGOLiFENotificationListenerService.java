package com.melridor.service;

import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.melridor.bluetooth.ble.connection.base.BaseConnection;
import com.melridor.bluetooth.ble.connection.gatt.GattConnectionBase;
import com.melridor.bluetooth.pairing.DeviceSetupTask;
import com.melridor.contract.AppState.DeviceType2;

import java.nio.charset.Charset;

/**
 * Forwards phone, SMS and app notifications to the connected device, as NotificationSetActivity's
 * prefs choose (file NotificationFor&lt;Model&gt;, keys Notification_Phone, Notification_SMS and the
 * app's package name). The notification goes out as an incoming-event packet on the device's
 * segmented send queue (the Care bands and the watches that show notifications): the type is the
 * row of the settings list (1 phone, 2 SMS, 3 an app), the payload the title and the text in UTF-8,
 * at most 255 bytes (the length field is one byte). Care One, Care 2 HR and XPRO2 have no such
 * queue, so they get nothing. The bands' firmware versions come from their handshakes.
 */
public class GoFITGOLiFENotificationListenerService extends NotificationListenerService {

    private static final int MAX_LENGTH = 255;

    private static String careFirmwareVersion;
    private static String careXFirmwareVersion;

    public static void setCareFirmwareVersion(String version) {
        careFirmwareVersion = version;
    }

    public static void setCareXFirmwareVersion(String version) {
        careXFirmwareVersion = version;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        String key;
        int type;
        if (Notification.CATEGORY_CALL.equals(notification.category)) {
            key = "Notification_Phone";
            type = 1;
        } else if (sbn.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
            key = "Notification_SMS";
            type = 2;
        } else {
            key = sbn.getPackageName();
            type = 3;
        }
        byte[] payload = null;
        for (DeviceType2 deviceType : DeviceType2.values()) {
            GattConnectionBase connection = DeviceSetupTask.getConnection(deviceType);
            if (!(connection instanceof BaseConnection) || !connection.isConnected()) {
                continue;
            }
            SharedPreferences preferences = getSharedPreferences("NotificationFor" + deviceType.name(), MODE_PRIVATE);
            if (preferences.getBoolean(key, type != 3)) {
                if (payload == null) {
                    payload = payload(notification.extras);
                }
                ((BaseConnection) connection).sendPacket(payload, type);
            }
        }
    }

    /** Title and text, one line each, cut at a character so the UTF-8 fits MAX_LENGTH bytes. */
    private static byte[] payload(Bundle extras) {
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
        String message = (title == null ? "" : title) + "\n" + (text == null ? "" : text);
        Charset utf8 = Charset.forName("UTF-8");
        while (message.getBytes(utf8).length > MAX_LENGTH) {
            message = message.substring(0, message.length() - 1);
        }
        return message.getBytes(utf8);
    }
}
