/*
 * Shows a full-screen title card. paint fills the screen black and draws up to three lines of red
 * text. run requests a paint and blocks its thread until paint has completed once, because paint
 * clears the running flag that run polls every 100 ms.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends FullCanvas implements Runnable {
	private final String title;
	private final String subtitle;
	private final String footer;
	private final Font font;
	private boolean running = true;

	public SplashScreen(String title, String subtitle, String footer) {
		this.title = title;
		this.subtitle = subtitle;
		this.footer = footer;
		this.font = Font.getFont(
				Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD,
				Font.SIZE_SMALL);
	}

	public void paint(Graphics g) {
		final int w = getWidth();
		final int h = getHeight();
		final int cx = w / 2;
		final int cy = h / 3;

		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFF0000);
		g.setFont(font);
		// The BOTTOM anchor makes cy the bottom edge of the title, so the subtitle, drawn one font
		// height lower, sits directly beneath it.
		g.drawString(title, cx, cy, Graphics.HCENTER | Graphics.BOTTOM);

		if (null != subtitle)
			g.drawString(subtitle, cx, cy + font.getHeight(),
					Graphics.HCENTER | Graphics.BOTTOM);

		if (null != footer)
			g.drawString(footer,
					cx, h - 4,
					Graphics.HCENTER | Graphics.BOTTOM);

		running = false;
	}

	public void run() {
		running = true;
		repaint();
		serviceRepaints();
		
		// Wait until paint() has run once
		while (running) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
		}
	}
}
