/*
 * Receives the index of the item a LoopView reports as selected.
 */
package com.valvatix.valvatix;

public interface OnItemSelectedListener 
{
    public abstract void onItemSelected(int index);
}
