/*
 * Shows an undecorated window holding the splash image, scaled to one third of the screen width
 * and centred on the default display, and makes it visible as soon as it is built. paint draws the
 * image over the frame's normal painting.
 */
package com.telmevo.mdbcontroller;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

public class Splash extends JFrame {
	Image img;

	public Splash(){
		try {
			img = ImageIO.read(Main.class.getResource("/images/splash.png"));
			setUndecorated(true);
	        setOpacity(1.0f);
	        Dimension screenSize =Toolkit.getDefaultToolkit().getScreenSize();
	        double Dwidth = screenSize.getWidth();
			// One third of the screen width, e.g. a 1920 px wide screen gives 640.
			int width = (int) (Dwidth/3.0);
			GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			
			int Gwidth = gd.getDisplayMode().getWidth();
			int Gheight = gd.getDisplayMode().getHeight();
			
			// Height -1 keeps the aspect ratio, so a 1200x600 image scaled to width 640 becomes
			// 640x320.
			img=img.getScaledInstance(width, -1, Image.SCALE_SMOOTH);
			
	        setSize(img.getWidth(null), img.getHeight(null));
	        // Centres on the default display's mode: 1920x1080 with a 640x320 image gives x = 960
	        // - 320 = 640 and y = 540 - 160 = 380.
	        int x = (Gwidth / 2) - (img.getWidth(null) / 2);
	        int y = (Gheight / 2) - (img.getHeight(null) / 2);
	        setLocation(x, y);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached even after a read failure, so the window is still shown, just without sizing or
		// an image.
		setVisible(true);
	}

	@Override
	public void paint(Graphics g){
        Graphics2D g2d = (Graphics2D) g;
        super.paint(g);
		// Skips drawing when the image was never loaded.
		if(img != null)
            g2d.drawImage(img, 0, 0, null);
	}
}
