/*
 * Declares a public class that has no fields or methods.
 */
package com.telmevo.mdbcontroller.objects.datatypes.text;

public class String6 {

}
