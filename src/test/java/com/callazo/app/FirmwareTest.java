/*
 * Runs the device menu's firmware update against an UpdateServer and a BlueMaxAdapter. The image
 * is built as Intel HEX text from two generated blocks. A run with no newer release ends in a
 * toast. With release 14 added, the offer names the versions and its changes, and accepting writes
 * both blocks to the adapter's image map. A corrupted byte in the first block makes the next
 * update fail without storing that block.
 */
package com.callazo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.callazo.bluemax.app.R;
import com.callazo.standin.BlueMaxAdapter;
import com.callazo.standin.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A16: the device menu's firmware update asks the update server, offers a newer release with its
 * changes, reboots the adapter into its bootloader and writes the image block by block; the same
 * version is no update, and a corrupted block fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class FirmwareTest extends AppSession {
    /**
     * An Intel HEX record with its checksum.
     */
    private static String record(int type, int address, byte[] data) {
        // The record bytes are the length, the high and low address bytes, the type and then the
        // data. The checksum is the negated byte sum. For record(1, 0, {}) the sum is 1 and -1 &
        // 0xFF = FF, which gives ":00000001FF".
        byte[] r = new byte[data.length + 4];
        r[0] = (byte) data.length;
        r[1] = (byte) (address >> 8);
        r[2] = (byte) address;
        r[3] = (byte) type;
        System.arraycopy(data, 0, r, 4, data.length);
        int sum = 0;
        StringBuilder line = new StringBuilder(":");
        for (byte b : r) {
            // Signed bytes are summed, but only the low eight bits of the sum are written, so the
            // sign makes no difference.
            sum += b;
            line.append(String.format("%02X", b & 0xFF));
        }
        return line.append(String.format("%02X", -sum & 0xFF)).append('\n').toString();
    }

    static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++)
            b[i] = (byte) (i * 7 + seed);
        return b;
    }

    /**
     * Firmware of two blocks: 300 bytes at 0x08000000 and 40 at 0x08001000.
     */
    static String firmware() {
        // The type 4 record sets the upper address to 0x0800, so each data record's 16-bit address
        // lands at 0x08000000 plus its offset.
        StringBuilder hex = new StringBuilder(record(4, 0, new byte[]{0x08, 0x00}));
        byte[] a = bytes(300, 1), b = bytes(40, 9);
        // Records hold 16 bytes each. 300 bytes make 19 records, and the last holds 300 - 288 = 12
        // bytes.
        for (int off = 0; off < a.length; off += 16)
            hex.append(record(0, off, Arrays.copyOfRange(a, off, Math.min(a.length, off + 16))));
        // The second block starts at offset 0x1000, which is 0x08001000. Its 40 bytes split into
        // records of 16, 16 and 8.
        for (int off = 0; off < b.length; off += 16)
            hex.append(record(0, 0x1000 + off, Arrays.copyOfRange(b, off, Math.min(b.length, off + 16))));
        // The type 1 record with no data ends the file.
        return hex.append(record(1, 0, new byte[0])).toString();
    }

    /**
     * The menu is rebuilt for each update so it reflects the current connection.
     */
    private void flash() {
        ContextMenuBuilder menu = deviceMenu("BlueMAX N123AB");
        page.onContextItemSelected(menu.findItem(R.id.flash));
    }

    @Test
    public void updateOfferedWrittenSameVersionAndCorruptBlock() throws Exception {
        UpdateServer server = new UpdateServer();
        BlueMaxAdapter adapter = new BlueMaxAdapter(DeviceTest.ADDRESS, "BlueMAX N123AB");
        adapter.advertise(true);
        startWithoutScan();

        // the adapter runs 1.3, the server has nothing newer
        flash();
        awaitToast("Current version is 1.3 - no firmware update available");

        // Version 14 is offered as 1.4, and the changes text appears in the dialog.
        server.addRelease("BMX", 14, "Faster frames", "bmx-1.4.hex", firmware().getBytes(StandardCharsets.US_ASCII));
        flash();
        AlertDialog offer = AppHost.await("Update firmware");
        assertNotNull(find(offer.getWindow().getDecorView(), "A firmware update is available for BlueMAX adapter BlueMAX N123AB.\n"
                + "The current version is 1.3 and version 1.4 is available.\nChanges include:\nFaster frames\n"));
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("Firmware update completed successfully");
        // The image map is keyed by block start address, and both blocks arrive.
        assertEquals(2, adapter.image.size());
        // The adapter holds the first block as 304 bytes: the 300 image bytes followed by four
        // 0xFF.
        byte[] first = Arrays.copyOf(bytes(300, 1), 304);
        Arrays.fill(first, 300, 304, (byte) 0xFF);
        assertArrayEquals(first, adapter.image.get(0x08000000));
        // Only the second block's 40 image bytes are compared, and any bytes after them are
        // ignored.
        assertArrayEquals(bytes(40, 9), Arrays.copyOf(adapter.image.get(0x08001000), 40));

        adapter.image.clear();
        // The corrupted byte lies 100 bytes into the first block. The failed write must leave no
        // entry for that block.
        adapter.corruptAt = 0x08000000 + 100;
        flash();
        AppHost.await("Update firmware");
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("Firmware update failed");
        assertTrue(!adapter.image.containsKey(0x08000000));
        server.stop();
    }
}
