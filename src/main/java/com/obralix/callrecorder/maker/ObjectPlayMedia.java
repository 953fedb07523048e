/*
 * Holds mutable playback state: a start position for the seek bar and three flags. It also
 * provides a method that checks a position against that start and returns code 0, 1 or 2. The seek
 * bar and first-play flags are only stored and returned here.
 */
package com.obralix.callrecorder.maker;

/**
 * Saving state of play || stop
 */
public class ObjectPlayMedia {
	private int		durationSeekBarFirst = 0;
	private boolean	isSetDurationFirst	= false;
	private boolean	isEnableSeekBar    = false;
	private boolean	isPlayFirst        = true;
	
	/**
	 * Compares the player's position with durationSeekBarFirst.
	 *
	 * @param duration
	 * @return 0: continue; 1: stop; 2: set durationfirst
	 */
	public int calculatePlayMedia(int duration) {
		// With a start of 5000 and isSetDurationFirst false, a position of 3000 returns 1 and 6000
		// returns 2. With the flag true, 3000 returns 0 and 6000 returns 1. At the default start
		// of 0, any position that is not negative gives 2 until the flag is set, then 1.
		if (duration < durationSeekBarFirst) {
			if (isSetDurationFirst) {
				return 0;
			} else {
				return 1;
			}
		} else {// duration >= getDurationSeekBarFirst()
			if (!isSetDurationFirst) {
				return 2;
			} else {
				return 1;
			}
		}
	}
	
	public int getDurationSeekBarFirst() {
		return durationSeekBarFirst;
	}
	
	public boolean isEnableSeekBar() {
		return isEnableSeekBar;
	}
	
	public boolean isPlayFirst() {
		return isPlayFirst;
	}
	
	public boolean isSetDurationFirst() {
		return isSetDurationFirst;
	}
	
	public void setDurationFirst(boolean isSetDurationFirst) {
		this.isSetDurationFirst = isSetDurationFirst;
	}
	
	public void setDurationSeekBarFirst(int durationSeekBarFirst) {
		this.durationSeekBarFirst = durationSeekBarFirst;
	}
	
	public void setEnableSeekBar(boolean isEnableSeekBar) {
		this.isEnableSeekBar = isEnableSeekBar;
	}
	
	public void setPlayFirst(boolean isPlayFirst) {
		this.isPlayFirst = isPlayFirst;
	}
	
}
