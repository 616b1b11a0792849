/*
 * Holds a one-byte identifier together with a price.
 */
package com.telmevo.mdbcontroller.simplevmc;

public class Item {
	public byte identifier;
	public double price;
	
	public Item(byte identifier, double price) {
		this.identifier = identifier;
		this.price = price;
	}
}
