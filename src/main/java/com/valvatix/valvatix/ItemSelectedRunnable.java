/*
 * Reports the LoopView's current selection to its listener when run; onItemSelectedListener must
 * be non-null at that point.
 */
package com.valvatix.valvatix;

final class ItemSelectedRunnable implements Runnable
{
	final LoopView loopview;

	ItemSelectedRunnable(LoopView wheelView)
	{
		loopview = wheelView;
	}

	@Override
	public final void run()
	{
		loopview.onItemSelectedListener.onItemSelected(loopview.getSelectedItem());
	}
}
