/*
 * A checked exception that carries only a message; callers must catch or declare it.
 */
package com.obralix.callrecorder.maker;

public class WavFileException extends Exception {
	public WavFileException(String message) {
		super(message);
	}

}
