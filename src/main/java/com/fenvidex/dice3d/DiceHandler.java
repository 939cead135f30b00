/*
 * A Handler that answers every message, whatever its content, by calling setupView on its Dice.
 */
package com.fenvidex.dice3d;

import android.os.Handler;
import android.os.Message;

class DiceHandler extends Handler {

	final Dice dice;
	
	DiceHandler(Dice parent) {
		dice = parent;
	}
	
	@Override
	public void handleMessage(Message msg) {
		dice.setupView();
	}
	
}
