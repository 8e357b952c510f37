/*
 * Holds a device's type, engine, two serial-config values and two baud rates, where index 0 and
 * index 1 pair up across the arrays. The values can be built from defaults for a type, given
 * directly, or decoded from an 8-byte little-endian record. getData writes the same layout back
 * out.
 */
package com.callazo.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stores config data retrieved from DAU or SIU device
 */

public class ConfigData {

  public enum Type {DAU, SIU, DEMO}

  public enum Engine {IO550N, IO360, TIO550K }

  private Type type;
  private Engine engine;
  private int [] serialConfig = new int[2];
  private int [] baudRate = new int[2];

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public Engine getEngine() {
    return engine;
  }

  public void setEngine(Engine engine) {
    this.engine = engine;
  }

  public int [] getSerialConfig() {
    return serialConfig;
  }

  public void setSerialConfig(int[] serialConfig) {
    // Stores the caller's array itself, and the getters return the internal arrays, so outside
    // changes to them alter this object. The constructors rely on this by writing through
    // getBaudRate().
    this.serialConfig = serialConfig;
  }

  public int[] getBaudRate() {
    return baudRate;
  }

  public void setBaudRate(int[] baudRate) {
    this.baudRate = baudRate;

  }

  public String getDescription() {
    return "Type: " + type.name() + "; Engine: " + engine.name() +
            "; Baud rates: " + baudRate[0] + ", " + baudRate[1];
  }

  public ConfigData(Type type) {
    setType(type);
    setEngine(Engine.IO550N);
    // The second rate is always 9600. The first is 9600 for SIU and 19200 for DAU and DEMO.
    getBaudRate()[1] = 9600;

    switch (type) {
      case DAU:
        getBaudRate()[0] = 19200;
        break;
      case SIU:
        getBaudRate()[0] = 9600;
        break;
      default:
        getBaudRate()[0] = 19200;
    }

  }

  public ConfigData(Type type, Engine engine, int[] baudRate) {
    setType(type);
    setBaudRate(baudRate);
    setEngine(engine);
  }

  public ConfigData(byte[] data) {
    ByteBuffer bb = ByteBuffer.wrap(data);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    // Type and engine travel as enum ordinals, so reordering the enum constants changes how
    // records decode. An out-of-range byte throws ArrayIndexOutOfBoundsException.
    setType(Type.values()[bb.get() & 255]);
    getSerialConfig()[0] = bb.get() & 255;
    // Rates are carried in hundreds: a stored 192 becomes 19200.
    getBaudRate()[0] = 100 * bb.getShort();
    setEngine(Engine.values()[bb.get() & 255]);
    getSerialConfig()[1] = bb.get();
    getBaudRate()[1] = 100 * bb.getShort();

  }

  @Override
  public String toString() {
    // Gives only the type name, such as "DAU"; getDescription has the fuller text.
    return getType().name();
  }

  public byte[] getData() {
    // The layout is type (1 byte), serial config 0 (1), rate 0 (2), engine (1), serial config 1
    // (1), rate 1 (2), for 8 bytes.
    byte data[] = new byte[8];
    ByteBuffer bb = ByteBuffer.wrap(data);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    bb.put((byte) getType().ordinal());
    bb.put((byte) getSerialConfig()[0]);
    // Dividing by 100 drops any remainder: 9600 is sent as 96, but 9650 would also become 96.
    bb.putShort((short) (getBaudRate()[0] / 100));
    bb.put((byte) getEngine().ordinal());
    bb.put((byte) getSerialConfig()[1]);
    bb.putShort((short)(getBaudRate()[1]/ 100));

    return data;
  }

}
