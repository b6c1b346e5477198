package com.melridor.contract;

/**
 * App-wide state and the enums shared by the device, pairing and UI code.
 */
public class AppState {

    // Device category, as listed on the device selection page.
    public enum DeviceType {
        band, watch, scale, pulse
    }

    // Device model.
    public enum DeviceType2 {
        MelriDorCare,
        MelriDorCareX,
        MelriDorCareXHR,
        MelriDorCareXe,
        MelriDorCareXc,
        MelriDorCareXu,
        MelriDorCareXz,
        MelriDorCareOne,
        MelriDorCare2HR,
        MelriDorFit,
        MelriDorFitPlus,
        MelriDorPulse,
        GoWatch820i,
        GoWatch820iSupportNotification,
        GoWatchXPRO,
        GoWatchXPRO2,
        GoWatch110i,
        GoWatch110iPlus,
        GoWatch790,
        CareWatch,
        SpovanPilot
    }

    public enum PermissionType {
        location, storage, camera, phone, sms, contacts
    }

    // Request code of each PermissionType, indexed by ordinal().
    public static final int[] permissionRequestCodes = {101, 102, 103, 104, 105, 106};

    public enum ConnectionMode {
        Both, Service, App
    }

    public static boolean isDfuRunning = false;
    public static boolean refreshPending = false;
    public static boolean isAccountValidated = false;

    // The segment index takes the low 5 bits of the segment header byte, so it wraps after 31.
    public static final int MAX_SEQUENCE_INDEX = 31;

    /**
     * Header byte of one segment of a packet: bits 7-6 are the tag (00 whole packet, 01 first,
     * 11 middle, 10 last) and bits 4-0 the segment index. sendOffset is the offset in data of the
     * segment being sent: 0 for the first, then firstPayloadSize, then steps of nextPayloadSize.
     */
    public static byte computeSegmentByte(byte[] data, int firstPayloadSize, int nextPayloadSize, int sendOffset, int sequenceIndex) {
        int tag;
        if (sendOffset == 0) {
            tag = data.length <= firstPayloadSize ? 0x00 : 0x40;
        } else {
            tag = sendOffset + nextPayloadSize >= data.length ? 0x80 : 0xC0;
        }
        return (byte) (tag | (sequenceIndex & MAX_SEQUENCE_INDEX));
    }
}
