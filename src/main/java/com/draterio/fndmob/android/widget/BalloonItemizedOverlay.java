/*
 * Declares an empty abstract class with a single type parameter, Item.
 */
package com.draterio.fndmob.android.widget;

public abstract class BalloonItemizedOverlay<Item> {
}
