/*
 * Lets a dialog pass its result, or null, back to whoever opened it.
 */
package com.caldanor.cbhycp.plugins.handwrite;

public interface DialogListener {
	public void refreshActivity(Object object);
	
}
