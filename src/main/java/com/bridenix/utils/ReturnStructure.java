package com.bridenix.utils;

/**
 * Holder through which native code hands data back. The engine finds the setter by its name
 * "setByteArrayData1" and signature "([B)V", so neither may change.
 */
public class ReturnStructure {

	private byte[] byteArrayData1;

	public ReturnStructure() {
	}

	public byte[] getByteArrayData1() {
		return byteArrayData1;
	}

	public void setByteArrayData1(byte[] data) {
		this.byteArrayData1 = data;
	}
}
