/*
 * Converts between a 4-byte little-endian calibration record and two fields. The first 16-bit
 * value is the offset in tenths, and the second is kFactor in tens.
 */
package com.callazo.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * CalibrationData class.
 */

public class CalibrationData {
  private float mpOffset;
  private int kFactor;

  public CalibrationData(int mpOffset, int kFactor) {
    this.mpOffset = mpOffset;
    this.kFactor = kFactor;
  }

  public CalibrationData(byte[] data) {
    if (data.length < 4)
      throw new IllegalArgumentException("data too short");
    ByteBuffer bb = ByteBuffer.wrap(data);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    int val = bb.getShort();
    if (val > 0x7fff)
      val -= 0x10000;
    // A stored short of -25 becomes an offset of -2.5.
    mpOffset = val / 10f;
    // A stored short of 150 becomes a kFactor of 1500.
    kFactor = bb.getShort()*10;
  }

  public byte[] getData() {
    byte data[] = new byte[4];
    ByteBuffer bb = ByteBuffer.wrap(data);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    // Multiplying by 10 and casting truncates toward zero, so 2.57 is sent as 25 and reads back as
    // 2.5. Only the low 16 bits are kept.
    bb.putShort((short)((int)(mpOffset*10) & 0xffff));
    // Integer division drops the units digit: 1505 is sent as 150 and reads back as 1500.
    bb.putShort((short)(kFactor / 10));
    return data;
  }

  public float getMpOffset() {
    return mpOffset;
  }

  public void setMpOffset(float mpOffset) {
    this.mpOffset = mpOffset;
  }

  public int getkFactor() {
    return kFactor;
  }

  public void setkFactor(int kFactor) {
    this.kFactor = kFactor;
  }
}
