package com.melridor.service.dfu.v20150126.dfu;

import com.melridor.service.dfu.v20140707.HexFileReader;
import com.melridor.service.dfu.v20140707.HexFormatException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Care One's update service: the same start extras, bootloader exchange and broadcasts as the
 * legacy service, with the image taken from the .hex file inside the .zip at EXTRA_FILE_PATH.
 */
public class DfuService extends com.melridor.service.dfu.v20140707.DfuService {

    @Override
    protected HexFileReader openImage(String filePath) throws IOException {
        ZipInputStream zip = new ZipInputStream(new FileInputStream(filePath));
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            if (entry.getName().toLowerCase().endsWith(".hex"))
                return new HexFileReader(zip);
        }
        zip.close();
        throw new HexFormatException("no .hex file in " + filePath);
    }
}
