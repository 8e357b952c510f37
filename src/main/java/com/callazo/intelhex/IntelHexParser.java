/*
 * Parses Intel HEX text line by line: each non-blank line is decoded into bytes and
 * checksum-checked, then its type decides whether its data goes to the listener or changes the
 * address base. The base is a field, so an extended address record applies to every later data
 * record until the next one. Parsing stops at the EOF record.
 */
package com.callazo.intelhex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads Intel HEX records ":LLAAAATT<data>CC" and hands each data record to the listener at its
 * absolute address: EXT_SEG sets the base to its value &lt;&lt; 4, EXT_LIN to its value &lt;&lt; 16.
 */
public class IntelHexParser {
    private final BufferedReader reader;
    private DataListener listener;
    /**
     * Upper address part from the last EXT_SEG or EXT_LIN record; 0 until one is read.
     */
    private long base;

    public IntelHexParser(InputStream in) {
        reader = new BufferedReader(new InputStreamReader(in));
    }

    public void setDataListener(DataListener listener) {
        this.listener = listener;
    }

    /**
     * Reads records up to the EOF record.
     *
     * @throws IntelHexException on a malformed record, a bad checksum or a missing EOF record
     */
    public void parse() throws IOException, IntelHexException {
        String line;
        int lineNo = 0;
        while ((line = reader.readLine()) != null) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty()) continue;
            byte[] record = decode(line, lineNo);
            // A record holds length, address high, address low, type, data and checksum, so data
            // starts at index 4.
            int length = record[0] & 0xFF;
            int address = ((record[1] & 0xFF) << 8) | (record[2] & 0xFF);
            byte[] data = new byte[length];
            System.arraycopy(record, 4, data, 0, length);
            switch (RecordType.fromInt(record[3] & 0xFF)) {
                case DATA:
                    listener.data(base + address, data);
                    break;
                case EOF:
                    listener.eof();
                    return;
                case EXT_SEG:
                    // A segment value of 0x1000 gives base 0x10000, so data at 0x0010 reaches the
                    // listener at 0x10010.
                    base = (long) word(data, lineNo) << 4;
                    break;
                case EXT_LIN:
                    base = (long) word(data, lineNo) << 16;
                    break;
                case START_SEG:
                case START_LIN:
                    break;
                default:
                    throw new IntelHexException("Unknown record type at line " + lineNo);
            }
        }
        throw new IntelHexException("No EOF record");
    }

    private static int word(byte[] data, int lineNo) throws IntelHexException {
        if (data.length != 2)
            throw new IntelHexException("Bad address record at line " + lineNo);
        return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    }

    private static byte[] decode(String line, int lineNo) throws IntelHexException {
        // Eleven characters is the shortest record: the colon plus two digits each for length, two
        // address bytes, type and checksum. The odd length leaves whole bytes after the colon.
        if (line.charAt(0) != ':' || line.length() % 2 != 1 || line.length() < 11)
            throw new IntelHexException("Bad record at line " + lineNo);
        byte[] record = new byte[(line.length() - 1) / 2];
        int sum = 0;
        try {
            for (int i = 0; i < record.length; i++) {
                record[i] = (byte) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
                // Bytes are added signed, but only the low 8 bits are compared, so the sign does
                // not change the result.
                sum += record[i];
            }
        } catch (NumberFormatException e) {
            throw new IntelHexException("Bad hex digit at line " + lineNo);
        }
        // Five bytes are not data: length, two address bytes, type and checksum.
        if ((record[0] & 0xFF) != record.length - 5)
            throw new IntelHexException("Bad record length at line " + lineNo);
        // All bytes, checksum included, must sum to 0 mod 256: for ":00000001FF", 0x01 + 0xFF =
        // 0x100.
        if ((sum & 0xFF) != 0)
            throw new IntelHexException("Bad checksum at line " + lineNo);
        return record;
    }
}
