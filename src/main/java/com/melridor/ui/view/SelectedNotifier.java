/*
 * Runnable that passes LoopView.getSelectedItem's result to the view's onItemSelectedListener,
 * which must not be null.
 */
package com.melridor.ui.view;

final class SelectedNotifier implements Runnable {
	final LoopView loopView;
	
	SelectedNotifier(LoopView loopview){
		this.loopView = loopview;
	}

	@Override
	public final void run() {
		loopView.onItemSelectedListener.onItemSelected(LoopView.getSelectedItem(loopView));
	}

}
