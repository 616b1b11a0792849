/*
 * Declares an empty class with no fields or methods in this package.
 */
package com.telmevo.mdbcontroller.objects.datatypes;

public class SmallByte {

}
