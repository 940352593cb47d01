/*
 * Declares an empty public class with no fields or methods.
 */
package com.draterio.fndmob.android.widget;

public class BalloonOverlayView {
}
