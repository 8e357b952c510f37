/*
 * Parses an Intel HEX file in the constructor, gluing records whose addresses follow on into
 * blocks, then totals the padded sizes into an Info. Callers read getInfo for the block count and
 * fetch each block with getHeader, then use its address, lengths, digest and read() to send it.
 * getFirmwareLoader wraps the same constructor in a Single, so the file is parsed on subscription.
 */
package com.callazo.dfu;

import com.callazo.intelhex.DataListener;
import com.callazo.intelhex.IntelHexException;
import com.callazo.intelhex.IntelHexParser;

import io.reactivex.Single;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A firmware image read from an Intel HEX file. Each run of contiguous data records is one block,
 * sent at its address. A block is padded with 0xFF to a multiple of 16 bytes (the padding is its
 * "extra"); the image is not encrypted, so its init vector is 16 zero bytes; its digest is the
 * SHA-256 of the padded block.
 */
public class FirmwareLoader {
    static final int ALIGN = 16;

    public static class Info {
        private final int totalBytes;
        private final int numBlocks;

        Info(int totalBytes, int numBlocks) {
            this.totalBytes = totalBytes;
            this.numBlocks = numBlocks;
        }

        public int getTotalBytes() {
            return totalBytes;
        }

        public int getNumBlocks() {
            return numBlocks;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%d bytes in %d blocks", totalBytes, numBlocks);
        }
    }

    public static class DataHeader {
        private final int addr;
        private final int length;
        private final byte[] data;

        DataHeader(int addr, byte[] block) {
            this.addr = addr;
            this.length = block.length;
            // Rounds up to the next multiple of 16: a 21-byte block gives (21+15)/16*16 = 32
            // bytes, so getExtra is 11, while a 32-byte block gets no padding.
            this.data = Arrays.copyOf(block, (block.length + ALIGN - 1) / ALIGN * ALIGN);
            Arrays.fill(data, length, data.length, (byte) 0xFF);
        }

        public int getAddr() {
            return addr;
        }

        public int getLength() {
            return length;
        }

        public int getExtra() {
            return data.length - length;
        }

        public byte[] getInitVector() {
            return new byte[ALIGN];
        }

        public byte[] getDigest() {
            try {
                return MessageDigest.getInstance("SHA-256").digest(data);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Copies block bytes from srcOff on until dst is full or the block ends.
         */
        public void read(int srcOff, byte[] dst, int dstOff) throws IOException {
            // An srcOff equal to the padded length is allowed and copies nothing.
            if (srcOff < 0 || srcOff > data.length)
                throw new IOException("Read outside block at " + srcOff);
            // Copies the smaller of dst's free space and the block's remainder: with a 32-byte
            // block, srcOff 20 and a 16-byte dst at offset 0, it copies 12 bytes.
            System.arraycopy(data, srcOff, dst, dstOff, Math.min(dst.length - dstOff, data.length - srcOff));
        }
    }

    private final List<DataHeader> blocks = new ArrayList<>();
    private final Info info;

    public FirmwareLoader(String path) throws IOException, IntelHexException {
        try (InputStream in = new FileInputStream(path)) {
            IntelHexParser parser = new IntelHexParser(in);
            final ByteArrayOutputStream block = new ByteArrayOutputStream();
            // A one-element array lets the listener update it. -1 makes the first record look
            // non-contiguous, which flushes the still-empty block with no effect and sets the
            // start.
            final long[] start = {-1};
            parser.setDataListener(new DataListener() {
                @Override
                public void data(long address, byte[] data) {
                    // A record is contiguous when it starts where the pending block ends: with
                    // start 0x100 and 32 bytes pending, 0x120 is accepted, but 0x200 begins a new
                    // block.
                    if (start[0] + block.size() != address) {
                        eof();
                        start[0] = address;
                    }
                    block.write(data, 0, data.length);
                }

                @Override
                public void eof() {
                    // Skips an empty pending block, so back-to-back flushes add nothing.
                    if (block.size() != 0)
                        blocks.add(new DataHeader((int) start[0], block.toByteArray()));
                    block.reset();
                }
            });
            parser.parse();
        }
        int total = 0;
        // Sums padded sizes: blocks of 21 and 16 bytes total 32 + 16 = 48.
        for (DataHeader header : blocks)
            total += header.getLength() + header.getExtra();
        info = new Info(total, blocks.size());
    }

    public static Single<FirmwareLoader> getFirmwareLoader(String path) {
        return Single.fromCallable(() -> new FirmwareLoader(path));
    }

    public Info getInfo() {
        return info;
    }

    public DataHeader getHeader(int index) {
        // The index runs from 0 to getNumBlocks() - 1, in file order.
        return blocks.get(index);
    }
}
