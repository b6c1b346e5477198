/*
 * Chooses which device actions to show for a paired device and renders each one as a white label
 * with its icon above it. The constructor switches on the device name, and for several models also
 * on the firmware string or the protocol flag, to fill two parallel arrays of drawable IDs and
 * label strings in display order. getCount and getView then read those arrays by position, while
 * getItem and getItemId return the bare position, so outside this class an action is identified
 * only by its index. Because the lists differ between models and firmware, the same index can
 * stand for different actions.
 */
package com.melridor.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melridor.fit.ncsist.R;
import com.melridor.ui.model.DeviceInfo;
import com.melridor.ui.util.ErrorMessages;

public class DeviceActionAdapter extends BaseAdapter {

    /**
     * Kept so getView can create TextViews and load drawables long after construction; labels, by
     * contrast, are resolved to strings up front in the constructor.
     */
    private final Context mContext;
    /**
     * Drawable resource IDs, one per action, in the order shown; index i pairs with
     * actionLabels[i]. Both arrays are assigned only in the constructor and stay null when the
     * device name matches no case.
     */
    private int[] actionIcons;
    /**
     * Already-resolved label strings, parallel to actionIcons; every branch gives both arrays the
     * same length, which getView relies on when it indexes both with one position.
     */
    private String[] actionLabels;

    /**
     * The device name must be non-null, since a Java switch on a null String throws
     * NullPointerException, and each branch that checks firmware calls compareTo on
     * getFirmwareVersion, so that value must be non-null there too.
     */
    public DeviceActionAdapter(final DeviceInfo deviceInfo, final Context context) {
        this.mContext = context;

        // A String switch matches with equals, so names must match exactly, including case; an
        // unlisted name runs no branch and leaves the adapter empty.
        switch (deviceInfo.getDeviceName()) {
            case "MelriDor_CAREX":

                // compareTo orders the version strings character by character: for "2.03.05" the
                // first difference from "2.03.01" is '5' against '1', giving a positive result, so
                // this newest set is chosen; "2.03.01" itself gives 0 and also qualifies.
                if (deviceInfo.getFirmwareVersion().compareTo("2.03.01") >= 0) {

                    // Seven actions: the five base ones plus WeChat at index 5 and the find-band
                    // entry at index 6.
                    actionIcons = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_alarm,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set,
                            R.drawable.connectcarex_btn_help,
                            R.drawable.connectcarex_btn_wechat,
                            R.drawable.icon_search_band
                    };

                    // Labels must stay in the same order as the icons above; adding or removing an
                    // entry in one array without the other misaligns every later row or throws
                    // ArrayIndexOutOfBoundsException in getView.
                    actionLabels = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Watch_Alarm_Tips),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting),
                            context.getString(R.string.String_Device_Action_Help_Devices),
                            context.getString(R.string.String_Third_Access_WeChat),
                            context.getString(R.string.String_Find_My_Care)
                    };

                } else if (deviceInfo.getFirmwareVersion().compareTo("2.02.01") >= 0) {

                    // Worked case: "2.02.05" fails the first test ('2' is less than '3' at the
                    // fourth character) but passes against "2.02.01", giving these six actions
                    // without the find-band entry.
                    actionIcons = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_alarm,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set,
                            R.drawable.connectcarex_btn_help,
                            R.drawable.connectcarex_btn_wechat
                    };

                    actionLabels = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Watch_Alarm_Tips),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting),
                            context.getString(R.string.String_Device_Action_Help_Devices),
                            context.getString(R.string.String_Third_Access_WeChat)
                    };

                } else {

                    // A trailing comma after the last element is legal in a Java array initializer
                    // and adds nothing, so this array still holds five IDs to match the five
                    // labels.
                    actionIcons = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_alarm,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set,
                            R.drawable.connectcarex_btn_help,
                    };

                    actionLabels = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Watch_Alarm_Tips),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting),
                            context.getString(R.string.String_Device_Action_Help_Devices)
                    };

                }

                // Each case ends in break; removing one would let the next case's assignments
                // overwrite these arrays.
                break;

            case "MelriDor_CARE":

                // The same five actions as older CAREX firmware, with no firmware check at all.
                actionIcons = new int[]{
                        R.drawable.connectcarex_btn_synchronous,
                        R.drawable.connectcarex_btn_alarm,
                        R.drawable.connectcarex_btn_message,
                        R.drawable.connectcarex_btn_set,
                        R.drawable.connectcarex_btn_help,
                };

                actionLabels = new String[]{
                        context.getString(R.string.String_Device_Action_Sync),
                        context.getString(R.string.String_Watch_Alarm_Tips),
                        context.getString(R.string.String_Notification),
                        context.getString(R.string.String_Device_Action_Setting),
                        context.getString(R.string.String_Device_Action_Help_Devices)
                };

                break;

            // These models share one set of actions. Unlike MelriDor_CAREX, they have no Help entry,
            // so WeChat and Find My Care sit one index earlier.
            case "MelriDor_CAREXPlusHR":
            case "MelriDor_CAREXz":
            case "MelriDor_CAREXu":
            case "MelriDor_CAREXc":
            case "MelriDor_CAREXe":

                // There is only one threshold here: "2.03.01" or later adds the find-band entry as
                // a sixth item, and anything earlier, including the "2.02.x" range that CAREX
                // treats separately, gets the five-item list with WeChat.
                if (deviceInfo.getFirmwareVersion().compareTo("2.03.01") >= 0) {

                    actionIcons = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_alarm,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set,
                            R.drawable.connectcarex_btn_wechat,
                            R.drawable.icon_search_band
                    };

                    actionLabels = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Watch_Alarm_Tips),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting),
                            context.getString(R.string.String_Third_Access_WeChat),
                            context.getString(R.string.String_Find_My_Care)
                    };

                } else {

                    // Before "2.03.01" these models still get WeChat, unlike CAREX before
                    // "2.02.01", which gets Help in that slot instead.
                    actionIcons = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_alarm,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set,
                            R.drawable.connectcarex_btn_wechat
                    };

                    actionLabels = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Watch_Alarm_Tips),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting),
                            context.getString(R.string.String_Third_Access_WeChat)
                    };
                }

                break;

            case "MelriDor_CAREONE":

                // Four actions, with a call entry in place of Notification, so index 2 is Setting
                // here rather than Notification as in the CAREX lists.
                actionIcons = new int[]{
                        R.drawable.connectcarex_btn_synchronous,
                        R.drawable.connectcarex_btn_alarm,
                        R.drawable.connectcarex_btn_set,
                        R.drawable.connectcareone_btn_call
                };

                actionLabels = new String[]{
                        context.getString(R.string.String_Device_Action_Sync),
                        context.getString(R.string.String_Watch_Alarm_Tips),
                        context.getString(R.string.String_Device_Action_Setting),
                        context.getString(R.string.String_Phone_Notification)
                };

                break;

            case "MelriDor_CARE2":
                // The CAREX base set minus Help: four entries.
                actionIcons = new int[]{
                        R.drawable.connectcarex_btn_synchronous,
                        R.drawable.connectcarex_btn_alarm,
                        R.drawable.connectcarex_btn_message,
                        R.drawable.connectcarex_btn_set
                };

                actionLabels = new String[]{
                        context.getString(R.string.String_Device_Action_Sync),
                        context.getString(R.string.String_Watch_Alarm_Tips),
                        context.getString(R.string.String_Notification),
                        context.getString(R.string.String_Device_Action_Setting)
                };

                break;

            case "GoWatch820i":

                // The protocol flag is checked before firmware: with the old protocol only Sync is
                // offered whatever the firmware, and only new-protocol devices get the firmware
                // split below.
                if (deviceInfo.isNewProtocol()) {

                    if (deviceInfo.getFirmwareVersion().compareTo("1.03.01") >= 0) {

                        // Example: new protocol with "1.03.02" compares positive against
                        // "1.03.01", giving Sync, Notification and WeChat; "1.02.09" gives only
                        // Sync and Notification.
                        actionIcons = new int[]{
                                R.drawable.connectcarex_btn_synchronous,
                                R.drawable.connectcarex_btn_message,
                                R.drawable.connectcarex_btn_wechat
                        };

                        actionLabels = new String[]{
                                context.getString(R.string.String_Device_Action_Sync),
                                context.getString(R.string.String_Notification),
                                context.getString(R.string.String_Third_Access_WeChat)
                        };

                    } else {

                        // Older new-protocol firmware gets Sync and Notification, two entries.
                        actionIcons = new int[]{
                                R.drawable.connectcarex_btn_synchronous,
                                R.drawable.connectcarex_btn_message
                        };

                        actionLabels = new String[]{
                                context.getString(R.string.String_Device_Action_Sync),
                                context.getString(R.string.String_Notification)
                        };
                    }

                } else {

                    // Old protocol gets Sync only; the firmware version is never read on this
                    // path.
                    actionIcons = new int[]{
                            R.drawable.connectcarex_btn_synchronous
                    };

                    actionLabels = new String[]{
                            context.getString(R.string.String_Device_Action_Sync)
                    };

                }

                break;

            case "GoWatch790":

                // A single Sync action, so the grid shows one item at index 0.
                actionIcons = new int[]{
                        R.drawable.connectcarex_btn_synchronous
                };

                actionLabels = new String[]{
                        context.getString(R.string.String_Device_Action_Sync)
                };

                break;

            case "GoWatchXPRO":

                // GoWatchXPRO, GoWatch110i, GoWatch110iPlus and CareWatch build identical lists at
                // the same "1.03.01" threshold, so a change meant for all of them must be repeated
                // in each case.
                if (deviceInfo.getFirmwareVersion().compareTo("1.03.01") >= 0) {

                    actionIcons = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set,
                            R.drawable.connectcarex_btn_wechat
                    };

                    actionLabels = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting),
                            context.getString(R.string.String_Third_Access_WeChat)
                    };
                } else {

                    actionIcons = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set
                    };

                    actionLabels = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting)
                    };

                }

                break;

            case "GoWatch110i":

                if (deviceInfo.getFirmwareVersion().compareTo("1.03.01") >= 0) {

                    actionIcons = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set,
                            R.drawable.connectcarex_btn_wechat
                    };

                    actionLabels = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting),
                            context.getString(R.string.String_Third_Access_WeChat)
                    };
                } else {

                    // Below "1.03.01" the list is Sync, Notification and Setting; the newer branch
                    // only appends WeChat at index 3, so the first three indices mean the same on
                    // both sides.
                    actionIcons = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set
                    };

                    actionLabels = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting)
                    };

                }

                break;

            case "GoWatch110iPlus":

                if (deviceInfo.getFirmwareVersion().compareTo("1.03.01") >= 0) {

                    actionIcons = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set,
                            R.drawable.connectcarex_btn_wechat
                    };

                    actionLabels = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting),
                            context.getString(R.string.String_Third_Access_WeChat)
                    };

                } else {
                    actionIcons = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set
                    };

                    actionLabels = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting)
                    };

                }

                break;

            case "CareWatch":

                if (deviceInfo.getFirmwareVersion().compareTo("1.03.01") >= 0) {

                    actionIcons = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set,
                            R.drawable.connectcarex_btn_wechat
                    };

                    actionLabels = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting),
                            context.getString(R.string.String_Third_Access_WeChat)
                    };

                } else {

                    actionIcons = new int[]{
                            R.drawable.connectcarex_btn_synchronous,
                            R.drawable.connectcarex_btn_message,
                            R.drawable.connectcarex_btn_set
                    };

                    actionLabels = new String[]{
                            context.getString(R.string.String_Device_Action_Sync),
                            context.getString(R.string.String_Notification),
                            context.getString(R.string.String_Device_Action_Setting)
                    };

                }

                break;

            case "GoWatchXPRO2":

                // Sync and Setting only, with Setting at index 1 here.
                actionIcons = new int[]{
                        R.drawable.connectcarex_btn_synchronous,
                        R.drawable.connectcarex_btn_set
                };

                actionLabels = new String[]{
                        context.getString(R.string.String_Device_Action_Sync),
                        context.getString(R.string.String_Device_Action_Setting)
                };

                break;

            case "SpovanPilot":

                // Sync, Notification and Setting, with no firmware check.
                actionIcons = new int[]{
                        R.drawable.connectcarex_btn_synchronous,
                        R.drawable.connectcarex_btn_message,
                        R.drawable.connectcarex_btn_set
                };

                actionLabels = new String[]{
                        context.getString(R.string.String_Device_Action_Sync),
                        context.getString(R.string.String_Notification),
                        context.getString(R.string.String_Device_Action_Setting)
                };

                break;

            case "MelriDor_FitPlus":

                // The only list whose single entry is Measure rather than Sync, so index 0 means a
                // different action for this model than for every other one.
                actionIcons = new int[]{
                        R.drawable.connectfitplus_ic_measure
                };

                actionLabels = new String[]{
                        context.getString(R.string.String_Device_Action_Measure)
                };


                break;

            // MelriDor_Fit falls through into the next case, so both names get Sync only.
            case "MelriDor_Fit":

            case "MelriDor_BloodPressureMonitor":

                actionIcons = new int[]{
                        R.drawable.connectcarex_btn_synchronous
                };

                actionLabels = new String[]{
                        context.getString(R.string.String_Device_Action_Sync)
                };

                break;
        }

    }

    @Override
    public int getCount() {
        // Returns 0 when the constructor matched no device name and left the arrays null, so no
        // rows are requested from an empty adapter.
        return actionIcons == null ? 0 : actionIcons.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, not the label or icon; callers map it
        // to an action themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Builds a new TextView on every call and does not reuse convertView, so nothing from a
        // previously shown row carries over.
        TextView deviceAction = new TextView(mContext);

        // Both arrays are indexed by the same position; it stays in range because getCount reports
        // actionIcons.length and the labels array has equal length.
        deviceAction.setText(actionLabels[position]);
        deviceAction.setGravity(Gravity.CENTER);
        Drawable drawable;

        // From Lollipop on, the support library's ContextCompat.getDrawable is used; older
        // versions go through Resources.getDrawable(int) directly, and both load the same resource
        // ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = ContextCompat.getDrawable(mContext, actionIcons[position]);
        } else {
            drawable = mContext.getResources().getDrawable(actionIcons[position]);
        }

        // setCompoundDrawables draws a drawable at its own bounds, so without this call the icon
        // would have empty bounds and not appear; the minimum width and height set its size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

        // The second argument is the top slot, which places the icon above the centred label.
        deviceAction.setCompoundDrawables(null, drawable, null, null);
        deviceAction.setTextColor(Color.WHITE);
        // The gap between icon and text is whatever ErrorMessages.dpToPx returns for 5.0F with
        // this context.
        deviceAction.setCompoundDrawablePadding(ErrorMessages.dpToPx(mContext, 5.0F));

        return deviceAction;
    }
}
