/*
 * Holds a byte array and its length; one constructor allocates it, another wraps a given array.
 */
package com.QualaTra;

public class Packet {
    public byte[] data;
    public int dataLength;

    public Packet() {}

    public Packet(int len) {
        this.data = new byte[len];
        this.dataLength = len;
    }

    public Packet(int len, byte[] data) {
        this.data = data;
        this.dataLength = len;
    }
}
