package com.callazo.data;

import com.callazo.ble.BleCharacteristic;

/**
 *
 * Class for encoding a ble characteristic and associated data.
 * Simply builds a class containing both.
 *
 */
public class CharacteristicData {
  public BleCharacteristic characteristic;
  /**
   * Stored as passed, not copied.
   */
  public byte[] data;

  public CharacteristicData(BleCharacteristic characteristic, byte[] data) {
    this.characteristic = characteristic;
    this.data = data;
  }

  @Override
  public String toString() {
    // Reads the raw bytes as text in the platform default charset.
    return new String(data);
  }
}
