/*
 * Empty marker interface; implementers need provide no methods.
 */
package com.obralix.callrecorder.core;

public interface EnumInt {
}
