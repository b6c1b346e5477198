package com.melridor.contract;

import java.nio.charset.Charset;

/**
 * Command headers of the GoWatch XPRO2 ASCII protocol (XPro2Commands). The watch answers with the
 * same text followed by its result, e.g. "TIMESYNC," + status, "GETFWV," + version,
 * "GETSN," + serial; the header lengths XPro2Commands copies (9, 7, 6, 5, 5) match these texts.
 */
public class CommandConstants {
    public static final byte[] HEADER_TIME_ZONE = "TIMESYNC,".getBytes(Charset.forName("US-ASCII"));
    public static final byte[] HEADER_VERSION = "GETFWV,".getBytes(Charset.forName("US-ASCII"));
    public static final byte[] HEADER_SERIAL = "GETSN,".getBytes(Charset.forName("US-ASCII"));
    public static final byte[] HEADER_CAPABILITIES = "GETF,".getBytes(Charset.forName("US-ASCII"));
    public static final byte[] HEADER_SETTING = "SETB,".getBytes(Charset.forName("US-ASCII"));
}
