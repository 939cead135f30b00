/*
 * Measures time since construction or the last restart, in truncated whole microseconds from
 * System.nanoTime.
 */
package com.util.timing;

/**
 * A simple stopwatch class.
 */
public class Stopwatch {

	private long startNanos;
	
	public Stopwatch() {
		restart();
	}
	
	public void restart() {
		startNanos = System.nanoTime();
	}
	
	public long elapsedMicros() {
		return (System.nanoTime() - startNanos)/1000;
	}
	
}
