/*
 * Marks activities whose swipe triggers an implicit save.
 */
package com.dorravo.architecture.superclasses;

public interface MetrixImplicitSaveSwipeActivity {
	public abstract boolean implicitSwipeSave();
}
