package com.brilarex.haclient.utils;

import android.graphics.Bitmap;

/**
 * Box blur (one horizontal and one vertical running-sum pass, edges clamped), written back into the
 * given mutable bitmap.
 */
public class BlurFilter {
	private static volatile int processing_count = 0;

	public boolean isBlurProcessing() {
		return processing_count > 0;
	}

	public static void blur(Bitmap bmp, int radius) {
		processing_count++;
		try {
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			int[] pixels = new int[w * h];
			bmp.getPixels(pixels, 0, w, 0, 0, w, h);
			int[] tmp = new int[w * h];
			boxPass(pixels, tmp, w, h, 1, w, radius);
			boxPass(tmp, pixels, h, w, w, 1, radius);
			bmp.setPixels(pixels, 0, w, 0, 0, w, h);
		} finally {
			processing_count--;
		}
	}

	/**
	 * Blurs lines of len pixels (step apart) for count lines (lineStep apart) from src into dst.
	 */
	private static void boxPass(int[] src, int[] dst, int len, int count, int step, int lineStep, int r) {
		int div = 2 * r + 1;
		for (int line = 0; line < count; line++) {
			int base = line * lineStep;
			int a = 0, red = 0, g = 0, b = 0;
			for (int i = -r; i <= r; i++) {
				int p = src[base + Math.min(Math.max(i, 0), len - 1) * step];
				a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				dst[base + i * step] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
				int pOut = src[base + Math.max(i - r, 0) * step];
				int pIn = src[base + Math.min(i + r + 1, len - 1) * step];
				a += (pIn >>> 24) - (pOut >>> 24);
				red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				b += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}
}
