/*
 * Stand-in for the command base of the hlmt blood-pressure-meter library (com.hlmt.*): a command sent
 * through BTConnection.send, whose result goes to its CommandHandler. answer() is what the stand-in
 * Meter does with it; timeout() is what the library reports when the meter stays silent.
 */
package com.hlmt.android.bt.command;

import com.hlmt.android.bt.BTInfo;
import com.hlmt.android.bt.handler.CommandHandler;

public abstract class BTCommand {
    protected CommandHandler handler;

    public void setCommandHandler(CommandHandler handler) {
        this.handler = handler;
    }

    public CommandHandler getCommandHandler() {
        return handler;
    }

    public abstract void answer(BTInfo meter);

    public abstract void timeout(BTInfo meter);
}
