/*
 * Receives the dial's fill ratio on press, during drag and on release.
 */
package com.obdanex.mp3cutter.widget;

public interface OnCircleBarRotatingListener {
	public void onStart(float value);

	public void selected(float value);

	public void onRelease(float value);
}
