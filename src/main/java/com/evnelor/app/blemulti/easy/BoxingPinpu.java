/*
 * Serializable holder that pairs an amplitude value with its waveform, spectrum, complex spectrum
 * bytes, spectral step and a path string.
 */
package com.evnelor.app.blemulti.easy;

import java.io.Serializable;

public class BoxingPinpu implements Serializable{
	public float value;
	public float[] boxing;
	public float[] pinpu;
	public byte[] pinpu_cx;
	public float deltaSpectrum;
	public String bulkPath;

}
