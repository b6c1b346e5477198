package com.melridor.customizeclass;

import android.app.Activity;
import android.content.Context;

import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.ContractHelper;
import com.melridor.database.entity.DeviceSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The band settings that the feature pages set (step target, the band's alerts, screen lock). They
 * start from the band's stored settings (DatabaseHelper.getDeviceSettings) and are stored again by
 * save(), which keeps the other keys of the stored JSON (e.g. "findMyCare"). DeviceSetupTask saves
 * them and writes them to the band with CareCommands.updateSettings.
 */
public class DeviceController {

    public enum BooleanFlag {
        True, False
    }

    public static final int DEFAULT_STEP_TARGET = 10000;

    private final Context context;
    private final DeviceType2 deviceType;
    private int stepTarget;
    private BooleanFlag enabled;
    private BooleanFlag screenLockEnabled;

    public DeviceController(Activity activity, DeviceType2 deviceType) {
        this.context = activity.getApplicationContext();
        this.deviceType = deviceType;
        JSONObject settings = loadSettings(context, deviceType);
        stepTarget = settings.optInt("stepTarget", DEFAULT_STEP_TARGET);
        enabled = settings.optBoolean("enabled", true) ? BooleanFlag.True : BooleanFlag.False;
        screenLockEnabled = settings.optBoolean("screenLock", false) ? BooleanFlag.True : BooleanFlag.False;
    }

    public DeviceType2 getDeviceType() {
        return deviceType;
    }

    public int getStepTarget() {
        return stepTarget;
    }

    public void setStepTarget(int stepTarget) {
        this.stepTarget = stepTarget;
    }

    public BooleanFlag getEnabled() {
        return enabled;
    }

    public void setEnabled(BooleanFlag enabled) {
        this.enabled = enabled;
    }

    public BooleanFlag getScreenLockEnabled() {
        return screenLockEnabled;
    }

    public void setScreenLockEnabled(BooleanFlag screenLockEnabled) {
        this.screenLockEnabled = screenLockEnabled;
    }

    /** Stores the settings under the band's device name. */
    public void save() {
        JSONObject settings = loadSettings(context, deviceType);
        try {
            settings.put("stepTarget", stepTarget);
            settings.put("enabled", enabled == BooleanFlag.True);
            settings.put("screenLock", screenLockEnabled == BooleanFlag.True);
        } catch (JSONException e) {
            // Plain values always fit.
        }
        String deviceName = ContractHelper.getDeviceTypeName(deviceType);
        ContractHelper.getInstance(context).saveDeviceSettings(new DeviceSettings(deviceName, settings.toString()));
    }

    /** The stored settings JSON of the model; an empty object when there is none or it is unreadable. */
    public static JSONObject loadSettings(Context context, DeviceType2 deviceType) {
        DeviceSettings stored = ContractHelper.getInstance(context).getDeviceSettings(ContractHelper.getDeviceTypeName(deviceType));
        if (stored != null && stored.getSettingsJson() != null) {
            try {
                return new JSONObject(stored.getSettingsJson());
            } catch (JSONException e) {
                // Unreadable settings count as none.
            }
        }
        return new JSONObject();
    }

    /**
     * The stored settings as the band's settings payload: step target (int32 LE), alerts on,
     * screen lock on, then find-my-care vibration on, seconds and repeat.
     */
    public static byte[] getSettingsPayload(Context context, DeviceType2 deviceType) {
        JSONObject settings = context == null ? new JSONObject() : loadSettings(context, deviceType);
        JSONObject findMyCare = settings.optJSONObject("findMyCare");
        if (findMyCare == null) {
            findMyCare = new JSONObject();
        }
        int target = settings.optInt("stepTarget", DEFAULT_STEP_TARGET);
        return new byte[]{
                (byte) target, (byte) (target >> 8), (byte) (target >> 16), (byte) (target >> 24),
                (byte) (settings.optBoolean("enabled", true) ? 1 : 0),
                (byte) (settings.optBoolean("screenLock", false) ? 1 : 0),
                (byte) (findMyCare.optBoolean("vibrationOnOff", true) ? 1 : 0),
                (byte) findMyCare.optInt("vibrationSecond", 3),
                (byte) (findMyCare.optBoolean("vibrationRepeat", false) ? 1 : 0)
        };
    }
}
