/*
 * A timer task carrying a count report: its url, an action code (impression 1 or click 17) and a
 * validity flag. setValid can change the flag before run prints the flag and the code to standard
 * output.
 */
package com.alvelin.task;

import java.util.TimerTask;

public class SendCountTask extends TimerTask {

	// action codes
	public static final int ACTION_COUNT_IMP = 1;
	public static final int ACTION_COUNT_CLICK = 17;

	// result valid
	boolean isValid;

	// send out url.
	private String url = null;

	// action is imp or click
	private int actionCode = -1;

	public SendCountTask(String url, int actionCode, boolean isValid) {

		this.url = url;
		this.actionCode = actionCode;
		this.isValid = isValid;

	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	public int getActionCode() {
		return this.actionCode;
	}

	@Override
	public void run() {
		System.out.println("This effect is " + this.isValid + " and action is --> " + this.actionCode);
	}

}
