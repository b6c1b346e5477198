/*
 * Stand-in for com.hlmt.android.bt.command.SetCurrentUserCommand of the hlmt blood-pressure-meter
 * library: switches the meter to one of its users.
 */
package com.hlmt.android.bt.command;

import com.hlmt.android.bt.BTInfo;
import com.hlmt.android.bt.Meter;

public class SetCurrentUserCommand extends BTCommand {
    private final int user;

    public SetCurrentUserCommand(int user) {
        this.user = user;
    }

    @Override
    public void answer(BTInfo meter) {
        Meter.currentUser = user;
        handler.onCurrentUserSet(meter, user);
    }

    @Override
    public void timeout(BTInfo meter) {
        handler.onSetCurrentUserTimeout(meter, user);
    }
}
