package com.brilarex.haclient.utils;

/**
 * Direct DTFT at a few fixed frequencies (sample rate 16000): transform() gives 20*log10 |X(f)| for each.
 */
public class DTFT {
	private static final double SAMPLE_RATE = 16000;
	private double[][] cosTable, sinTable;

	public DTFT(int bufferSize, double[] hz) {
		cosTable = new double[hz.length][bufferSize];
		sinTable = new double[hz.length][bufferSize];
		for (int f = 0; f < hz.length; f++) {
			double w = 2 * Math.PI * hz[f] / SAMPLE_RATE;
			for (int n = 0; n < bufferSize; n++) {
				cosTable[f][n] = Math.cos(w * n);
				sinTable[f][n] = Math.sin(w * n);
			}
		}
	}

	/**
	 * Uses at most bufferSize samples; a shorter input sums only what it has.
	 */
	public double[] transform(double[] samples) {
		double[] result = new double[cosTable.length];
		for (int f = 0; f < cosTable.length; f++) {
			int len = Math.min(samples.length, cosTable[f].length);
			double re = 0, im = 0;
			for (int n = 0; n < len; n++) {
				re += samples[n] * cosTable[f][n];
				im -= samples[n] * sinTable[f][n];
			}
			result[f] = 20 * Math.log10(Math.max(Math.sqrt(re * re + im * im), 1e-10));
		}
		return result;
	}
}
