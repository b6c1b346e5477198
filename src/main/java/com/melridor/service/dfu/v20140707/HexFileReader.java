package com.melridor.service.dfu.v20140707;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Reads an Intel HEX file as the binary image it describes: the bytes of its data records, in
 * file order. parse() reads the whole file once for the image size and its CRC; a reader that is
 * only read with readPacket() streams the image from the start.
 */
public class HexFileReader {

    private final BufferedReader reader;
    private byte[] record = new byte[0];
    private int recordPos;
    private boolean endOfFile;

    private int imageSize;
    private int crc;

    public HexFileReader(InputStream inputStream) {
        reader = new BufferedReader(new InputStreamReader(inputStream));
    }

    /** Reads the whole image and keeps its size and CRC-16/CCITT (start 0xFFFF, polynomial 0x1021). */
    public void parse() throws IOException {
        byte[] buffer = new byte[256];
        int size;
        imageSize = 0;
        crc = 0xFFFF;
        while ((size = readPacket(buffer)) > 0) {
            imageSize += size;
            for (int i = 0; i < size; i++) {
                crc ^= (buffer[i] & 0xFF) << 8;
                for (int bit = 0; bit < 8; bit++)
                    crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
    }

    public int getImageSize() {
        return imageSize;
    }

    public int getCrc() {
        return crc;
    }

    public void close() throws IOException {
        reader.close();
    }

    /** Fills buffer with the next image bytes and returns how many it got; 0 once the image has been read. */
    public int readPacket(byte[] buffer) throws IOException {
        int count = 0;
        while (count < buffer.length) {
            if (recordPos == record.length) {
                record = nextDataRecord();
                recordPos = 0;
                if (record == null) {
                    record = new byte[0];
                    break;
                }
                continue;
            }
            int n = Math.min(buffer.length - count, record.length - recordPos);
            System.arraycopy(record, recordPos, buffer, count, n);
            count += n;
            recordPos += n;
        }
        return count;
    }

    // The data of the next data record (type 00), or null after the end-of-file record (type 01).
    // Address records (02 to 05) are checked and skipped.
    private byte[] nextDataRecord() throws IOException {
        while (!endOfFile) {
            String line = reader.readLine();
            if (line == null)
                throw new HexFormatException("no end-of-file record");
            line = line.trim();
            if (line.isEmpty())
                continue;
            if (line.charAt(0) != ':' || line.length() < 11 || line.length() % 2 == 0)
                throw new HexFormatException("not a HEX record: " + line);
            byte[] bytes = new byte[(line.length() - 1) / 2];
            int sum = 0;
            for (int i = 0; i < bytes.length; i++) {
                int hi = Character.digit(line.charAt(1 + 2 * i), 16);
                int lo = Character.digit(line.charAt(2 + 2 * i), 16);
                if (hi < 0 || lo < 0)
                    throw new HexFormatException("not a HEX record: " + line);
                bytes[i] = (byte) (hi << 4 | lo);
                sum += bytes[i];
            }
            if ((bytes[0] & 0xFF) != bytes.length - 5 || (sum & 0xFF) != 0)
                throw new HexFormatException("bad length or checksum: " + line);
            int type = bytes[3];
            if (type == 0)
                return Arrays.copyOfRange(bytes, 4, bytes.length - 1);
            if (type == 1)
                endOfFile = true;
            else if (type < 2 || type > 5)
                throw new HexFormatException("unknown record type: " + line);
        }
        return null;
    }
}
