/*
 * Checks the library's formats against hand-worked inputs: coordinate parsing, great-circle
 * distance and bearing, an ESC/POS command stream, Intel HEX records resolved to absolute
 * addresses, XML read and written back, and unit conversion. Each test builds its input inline and
 * asserts exact values or values within a stated tolerance, so the tests share no state and need
 * no order. Robolectric supplies the Android classes the code returns, such as Location, under a
 * plain Application.
 */
package com.callazo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.location.Location;

import com.callazo.GIS.riemann.CoordinateParser;
import com.callazo.GIS.riemann.GreatCircle;
import com.callazo.GIS.riemann.LatLong;
import com.callazo.intelhex.DataListener;
import com.callazo.intelhex.IntelHexException;
import com.callazo.intelhex.IntelHexParser;
import com.callazo.print.EscPos;
import com.callazo.utility.Units;

import net.pridevex.uxml.XMLDecoder;
import net.pridevex.uxml.XMLElement;
import net.pridevex.uxml.XMLWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The library's parsers, formats and conversions (jobs L20, L21, L23 to L26).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormatsTest {

    @Test
    public void coordinatesParseDecimalAndDms() {
        Location l = CoordinateParser.parseVerbatimCoordinates("40.5, -74.25");
        assertEquals(40.5, l.getLatitude(), 1e-4);
        assertEquals(-74.25, l.getLongitude(), 1e-4);
        // Degrees, minutes and seconds add as 40 + 30/60 + 36/3600 = 40.51; the W hemisphere makes
        // 74 + 15/60 = 74.25 negative.
        l = CoordinateParser.parseVerbatimCoordinates("40\u00B030'36\"N 74\u00B015'W");
        assertEquals(40.51, l.getLatitude(), 1e-4);
        assertEquals(-74.25, l.getLongitude(), 1e-4);
        // swapped pair
        l = CoordinateParser.parseLatLng("151.2", "-33.8");
        assertEquals(-33.8, l.getLatitude(), 1e-4);
        try {
            CoordinateParser.parseVerbatimCoordinates("north pole");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void greatCircleDistanceAndBearing() {
        double[] db = GreatCircle.getDistanceBearing(Math.toRadians(40), Math.toRadians(-75), Math.toRadians(51.5), 0);
        assertEquals(5_709_000, db[GreatCircle.DISTANCE], 10_000);
        assertEquals(51, Math.toDegrees(db[GreatCircle.BEARING]), 1.5);
        // along the equator, the short way across the date line, westwards
        db = GreatCircle.getDistanceBearing(0, Math.toRadians(-170), 0, Math.toRadians(170));
        // The span is 20 degrees, 0.349 rad; at an equatorial radius of 6,378 km that is about
        // 2,226 km, inside the 2 km tolerance, while 6,371 km would give about 2,224 km, outside
        // it.
        assertEquals(2_226_000, db[GreatCircle.DISTANCE], 2_000);
        assertEquals(270, Math.toDegrees(db[GreatCircle.BEARING]), 1e-9);
        LatLong origin = new LatLong(0, 0);
        List<LatLong> points = new ArrayList<>();
        points.add(new LatLong(0.2, 0.2));
        points.add(new LatLong(0.1, 0));
        // (0.1, 0) lies nearer the origin than (0.2, 0.2), so sorting by Closest must put it first
        // although it was added second.
        points.sort(new LatLong.Closest(origin));
        assertEquals(0.1, points.get(0).latitude, 0);
    }

    @Test
    public void escPosCommandStream() {
        EscPos p = new EscPos();
        p.alignCenter();
        p.emphasize(true);
        p.append("Total");
        p.cut(true, 1);
        // The expected bytes follow ESC/POS: ESC a 1 centres, ESC E 1 turns emphasis on and GS V 0
        // cuts, each in the order called.
        assertEquals("\u001ba1\u001bE1Total\n\u001dV0", p.toString());
    }

    @Test
    public void intelHexToAbsoluteAddresses() throws Exception {
        // Type 04 sets the upper address to 0x0800, so the data record at 0x0010 lands at
        // 0x08000010; type 02 then sets segment 0x1000, multiplied by 16, so the next record at 0
        // lands at 0x10000.
        String hex = ":020000040800F2\n:0400100001020304E2\n:020000021000EC\n:0100000055AA\n:00000001FF\n";
        final List<String> seen = new ArrayList<>();
        IntelHexParser parser = new IntelHexParser(new ByteArrayInputStream(hex.getBytes(StandardCharsets.US_ASCII)));
        parser.setDataListener(new DataListener() {
            public void data(long address, byte[] data) {
                seen.add(Long.toHexString(address) + ":" + data.length);
            }

            public void eof() {
                seen.add("eof");
            }
        });
        parser.parse();
        assertEquals("[8000010:4, 10000:1, eof]", seen.toString());

        // This record's bytes sum to 0x1E, whose checksum is 0xE2, so E3 must make parse fail with
        // a message naming the checksum.
        parser = new IntelHexParser(new ByteArrayInputStream(":0400100001020304E3\n".getBytes(StandardCharsets.US_ASCII)));
        try {
            parser.parse();
            fail();
        } catch (IntelHexException expected) {
            assertTrue(expected.getMessage().contains("checksum"));
        }
    }

    @Test
    public void xmlReadsAndWritesBack() throws IOException {
        String doc = "<?xml version=\"1.0\"?>\n<plane tail=\"N123\">\n  <engine cyl=\"6\">caf\u00e9 \u0141\u00f3d\u017a</engine>\n  <fuel/>\n</plane>\n";
        // a comment before the root is skipped
        String read = doc.replace("?>\n", "?>\n<!-- note -->\n");
        XMLElement root = new XMLDecoder(new ByteArrayInputStream(read.getBytes(StandardCharsets.UTF_8))).parse();
        assertEquals("N123", root.getAttribute("tail"));
        assertEquals(6, root.findPath("engine").getDouble("cyl", 0), 0);
        assertEquals("caf\u00e9 \u0141\u00f3d\u017a", root.getElement("engine").getValue());
        assertNull(root.getElement("wing"));
        StringWriter out = new StringWriter();
        assertTrue(new XMLWriter(out).writeDocument(root));
        // The writer must give back the source without the skipped comment, with the platform line
        // separator ending each line.
        assertEquals(doc.replace("\n", System.lineSeparator()), out.toString());
        // '<' in a CDATA section is text
        root = new XMLDecoder(new ByteArrayInputStream("<?xml version=\"1.0\"?>\n<rule><![CDATA[1 < 2]]></rule>\n".getBytes(StandardCharsets.UTF_8))).parse();
        assertEquals("1 < 2", root.getValue());
    }

    @Test
    public void unitsConvert() {
        assertEquals(45.36, Units.convert(100, "lbs", "kg"), 0.01);
        assertEquals(196.85, Units.convert(1, "m/s", "fpm"), 0.01);
        // convertTo takes 100 °C to 212 °F and convertFrom takes 32 °F to 0 °C, so this unit's
        // conversions run from and to Celsius.
        assertEquals(212, Units.getUnit("\u00B0F").convertTo(100), 1e-3);
        assertEquals(0, Units.getUnit("\u00B0F").convertFrom(32), 1e-3);
        assertEquals(100, Units.convert(212, "\u00B0F", "\u00B0C"), 1e-3);
        // The minus sign must survive although the whole degrees are 0.
        assertEquals("-0\u00B030.00'", Units.Unit.DEGMIN.toString(-0.5f));
        assertEquals("-0\u00B030'0\"", Units.Unit.DEGMINSEC.toString(-0.5f));
        // 2500 gives "2.5", so the value passed is in metres.
        assertEquals("2.5", Units.Unit.KM.toString(2500));
        // -135 degrees is 225 degrees, which is south-west.
        assertEquals("SW", Units.degreesToCardinal(-135));
        assertEquals(90, Units.cardinalToDegrees("east"));
        try {
            // Mass and length do not convert into each other, so this must throw.
            Units.convert(1, "kg", "m");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
