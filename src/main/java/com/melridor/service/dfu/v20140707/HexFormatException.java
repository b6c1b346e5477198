package com.melridor.service.dfu.v20140707;

import java.io.IOException;

/**
 * Thrown by HexFileReader when a line of the file is not a valid Intel HEX record.
 */
public class HexFormatException extends IOException {

    public HexFormatException(String message) {
        super(message);
    }
}
