/*
 * Shows a grid of on/off cells: setCellOn and setCellOff change one entry of on and ask for a
 * repaint, and paintComponent draws every cell green or dark gray inside the border insets.
 */
package cbsw.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * nx by ny cells of w by h pixels, each drawn on or off.
 */
public class CellArray extends JComponent {

	final int w, h;
	final boolean[][] on;

	// A null title draws no border
	public CellArray(String title, int nx, int ny, int w, int h) {
		this.w = w;
		this.h = h;
		on = new boolean[nx][ny];
		if(title != null) setBorder(BorderFactory.createTitledBorder(title));
		// Read after the border is set, so the preferred size includes the room the title border
		// takes.
		Insets in = getInsets();
		setPreferredSize(new Dimension(nx*w + in.left + in.right, ny*h + in.top + in.bottom));
	}

	public void setCellOn(int x, int y) {
		setCell(x, y, true);
	}

	public void setCellOff(int x, int y) {
		setCell(x, y, false);
	}

	void setCell(int x, int y, boolean state) {
		// Setting a cell to the state it already has returns early, so no repaint is queued.
		if(on[x][y] == state) return;
		on[x][y] = state;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		Insets in = getInsets();
		for(int x = 0; x < on.length; x++) {
			for(int y = 0; y < on[x].length; y++) {
				g.setColor(on[x][y] ? Color.green : Color.darkGray);
				// Each rectangle is one pixel smaller than its cell, which leaves a gap between
				// neighbours.
				g.fillRect(in.left + x*w, in.top + y*h, w - 1, h - 1);
			}
		}
	}
}
