/*
 * Declares an empty class with no fields or methods.
 */
package com.draterio.fndmob.android.system;

public class MobileLogUtil 
{
}
