/*
 * Exercises CaptchaBridador through its public calls: creatImage draws an image, and getSRand then
 * reports the symbols just drawn, so each check reads the text right after its draw. Colour checks
 * scan pixels with the shows helper. The resize test checks picSizeChange output sizes, null input
 * and same-size input.
 */
package com.bridador.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

public class CaptchaBridadorTest {

	// creatImage 的 46 个字符
	private static final String SYMBOLS = "[2-8A-HJ-NP-Zabcdekmnpsuvxyz]{4}";
	private static final Color BG = new Color(250, 240, 200);
	private static final Color TEXT = new Color(0, 0, 160);
	private static final Color NOISE = new Color(220, 0, 0);

	/**
	 * Scans every column from fromX to the right edge and reports whether any pixel's RGB equals
	 * c, masking off alpha so only colour is compared.
	 */
	private static boolean shows(BufferedImage image, Color c, int fromX) {
		for (int x = fromX; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xffffff) == (c.getRGB() & 0xffffff))
					return true;
		return false;
	}

	@Test
	public void drawsFourSymbolsAndTellsThem() {
		CaptchaBridador captcha = new CaptchaBridador();
		BufferedImage image = captcha.creatImage();
		assertEquals(100, image.getWidth());
		assertEquals(43, image.getHeight());
		assertEquals(BufferedImage.TYPE_INT_RGB, image.getType());
		assertTrue(captcha.getSRand().matches(SYMBOLS), captcha.getSRand());
	}

	@Test
	public void drawsInTheGivenColours() {
		CaptchaBridador captcha = new CaptchaBridador(BG, TEXT, NOISE);
		boolean noise = false;
		for (int i = 0; i < 10; i++) {
			BufferedImage image = captcha.creatImage();
			// Pixel (0,0) must carry the background colour; full getRGB values match because both
			// the TYPE_INT_RGB pixel and the three-argument Color are opaque.
			assertEquals(BG.getRGB(), image.getRGB(0, 0));
			assertTrue(shows(image, TEXT, 0), captcha.getSRand());
			// Noise only has to appear in at least one of the ten images, so the results are OR-ed
			// together before the single assertion.
			noise |= shows(image, NOISE, 0);
		}
		assertTrue(noise);

		// Swapping the three colours through the setters must take effect on the very next draw.
		captcha.setBgcolor(TEXT);
		captcha.setColor(NOISE);
		captcha.setNosieColor(BG);
		BufferedImage image = captcha.creatImage();
		assertEquals(TEXT.getRGB(), image.getRGB(0, 0));
		assertTrue(shows(image, NOISE, 0), captcha.getSRand());
	}

	@Test
	public void eraseFillKeepsTheNoiseRightOfTheGlyph() {
		// 第三个字符需擦除背景时，只擦除它自己的宽度：右侧 25 列仍常见干扰线
		CaptchaBridador captcha = new CaptchaBridador(BG, TEXT, NOISE);
		int images = 0, noise = 0;
		while (images < 40) {
			BufferedImage image = captcha.creatImage();
			// Images whose third symbol is not in this letter list are redrawn and not counted, so
			// exactly 40 qualifying images are checked.
			if ("QeaTyJL".indexOf(captcha.getSRand().charAt(2)) < 0)
				continue;
			images++;
			// Scanning from column 75 covers the rightmost 25 of the 100 columns.
			if (shows(image, NOISE, 75))
				noise++;
		}
		assertTrue(noise >= 12, noise + " of 40");
	}

	@Test
	public void resizes() {
		CaptchaBridador captcha = new CaptchaBridador();
		BufferedImage src = new BufferedImage(200, 86, BufferedImage.TYPE_INT_RGB);

		BufferedImage exact = captcha.picSizeChange(src, 100, 43, false);
		assertEquals(100, exact.getWidth());
		assertEquals(43, exact.getHeight());

		// With the ratio kept, a 200 by 86 source asked for 100 by 43 comes back 95 by 40 rather
		// than the exact target.
		BufferedImage kept = captcha.picSizeChange(src, 100, 43, true);
		assertEquals(95, kept.getWidth());
		assertEquals(40, kept.getHeight());

		assertNull(captcha.picSizeChange(null, 100, 43, true));
		assertSame(src, captcha.picSizeChange(src, 200, 86, false));
	}
}
