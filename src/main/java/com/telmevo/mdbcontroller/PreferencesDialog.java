/*
 * Builds a Swing dialog for choosing foreground and background colors for six message categories,
 * held in static Color fields on Main. Each color button paints itself with its current Main
 * value, and clicking it opens a non-modal chooser that shows only the swatch grid. The chooser's
 * OK writes the pick back to Main, recolors the button and repaints Main.table, so changes take
 * effect before the dialog closes. The dialog's own OK hides it and saves through
 * PreferencesStorage on a background thread. update() pulls all twelve Main values back into the
 * buttons, and the constructor switches the global look-and-feel partway through building.
 */
package com.telmevo.mdbcontroller;

import com.telmevo.mdbcontroller.storage.PreferencesStorage;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.colorchooser.AbstractColorChooserPanel;

public class PreferencesDialog extends JDialog {
	/**
	 * Holds the color grid in its center; the OK button pane goes into the content pane's south
	 * region instead.
	 */
	private final JPanel contentPanel = new JPanel();
	/**
	 * Each button pair maps to one Main pair: btnForeground and btnNewButton hold OUT, button_8
	 * and button_9 hold ACK OUT, button_1 and button_2 hold IN, button_3 and button_4 hold ACK IN,
	 * button_5 and button hold NACK, and button_7 and button_6 hold BUS RESET. In each pair the
	 * first is foreground and the second is background. They are fields rather than locals so that
	 * update() can reach them.
	 */
	private JButton btnForeground;
	private JButton btnNewButton;
	private JButton button_1;
	private JButton button_2;
	private JButton button_3;
	private JButton button_4;
	private JButton button_5;
	private JButton button;
	private JButton button_7;
	private JButton button_6;
	private JButton button_9;
	private JButton button_8;
	
	
	/**
	 * Create the dialog.
	 */	
	public PreferencesDialog() {
		// Swing components install their UI delegate when they are constructed, so setting Metal
		// here styles every component built below up to the second switch. The setting is global
		// to UIManager, not limited to this dialog.
		try {
			UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
			// A failure is only printed, and construction goes on with whatever look-and-feel was
			// already active.
			e.printStackTrace();
		}
		setTitle("Color preferences");
		setBounds(100, 100, 254, 305);
		// Hiding instead of disposing keeps this instance and its buttons alive, so the same
		// dialog can be shown again after update() refreshes it.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));
		{
			JPanel panel_2 = new JPanel();
			contentPanel.add(panel_2, BorderLayout.CENTER);
			// Seven equal-height rows, one header row plus six color rows, with 5 px gaps between
			// them.
			panel_2.setLayout(new GridLayout(7, 1, 5, 5));
			{
				JPanel panel_1 = new JPanel();
				panel_2.add(panel_1);
				// Zero rows lets GridLayout derive the row count from the child count; with three
				// children and three columns it lays out exactly one row of label, foreground
				// button and background button.
				panel_1.setLayout(new GridLayout(0, 3, 5, 5));
				{
					// The empty label fills the first column, so the two header labels sit above
					// the two button columns.
					JLabel label = new JLabel("");
					panel_1.add(label);
				}
				{
					JLabel lblForeground = new JLabel("Foreground");
					lblForeground.setHorizontalAlignment(SwingConstants.CENTER);
					panel_1.add(lblForeground);
				}
				{
					JLabel lblNewLabel = new JLabel("Background");
					lblNewLabel.setHorizontalAlignment(SwingConstants.CENTER);
					panel_1.add(lblNewLabel);
				}
			}
			{
				JPanel panel_1 = new JPanel();
				panel_2.add(panel_1);
				panel_1.setLayout(new GridLayout(0, 3, 5, 5));
				{
					JLabel lblColorOut = new JLabel("OUT");
					lblColorOut.setHorizontalAlignment(SwingConstants.CENTER);
					panel_1.add(lblColorOut);
				}
				{
					btnForeground = new JButton("");
					panel_1.add(btnForeground);
					// The button has no text; its background color is the only display of the
					// current value.
					btnForeground.setBackground(Main.colorOut);
					
					btnForeground.addActionListener(new ActionListener(){

						@Override
						public void actionPerformed(ActionEvent e) {
							// Seeds the chooser with the current value, so the swatch view opens
							// on the color already in use.
							final JColorChooser choser = new JColorChooser(Main.colorOut);
							// Keeps only the panel whose display name is exactly "Swatches". If no
							// panel has that name, the loop ends without a match and every default
							// panel stays.
							for(AbstractColorChooserPanel panel : choser.getChooserPanels()){
								if(panel.getDisplayName().equals("Swatches")){
									choser.setChooserPanels(new AbstractColorChooserPanel[] { panel });
									break;
								}
							}
							// Swapping in an empty JPanel hides the chooser's preview area.
							choser.setPreviewPanel(new JPanel());
							// Non-modal, so setVisible returns at once and this handler ends. Each
							// click builds a new chooser and dialog, so several can be open
							// together. The listener runs on the chooser's OK; the cancel listener
							// is null, so Cancel just closes with nothing changed.
							JDialog dg = JColorChooser.createDialog(PreferencesDialog.this, "OUT foreground color", false, choser, new ActionListener(){
								@Override
								public void actionPerformed(ActionEvent e) {
									// Order matters: the Main field is set first, so the button
									// and the table repaint both see the new value.
									Main.colorOut = choser.getColor();
									btnForeground.setBackground(Main.colorOut);
									// Asks Main.table to redraw so its cells can reflect the new
									// Main value right away rather than on the next unrelated
									// repaint.
									Main.table.repaint();
								}
							}, null);
							dg.setVisible(true);
						}
					});
				}
				{
					btnNewButton = new JButton("");
					panel_1.add(btnNewButton);
					btnNewButton.setBackground(Main.bgOut);
					// Same chooser flow as the OUT foreground button, bound to Main.bgOut.
					btnNewButton.addActionListener(new ActionListener(){

						@Override
						public void actionPerformed(ActionEvent e) {
							final JColorChooser choser = new JColorChooser(Main.bgOut);
							for(AbstractColorChooserPanel panel : choser.getChooserPanels()){
								if(panel.getDisplayName().equals("Swatches")){
									choser.setChooserPanels(new AbstractColorChooserPanel[] { panel });
									break;
								}
							}
							choser.setPreviewPanel(new JPanel());
							JDialog dg = JColorChooser.createDialog(PreferencesDialog.this, "OUT background color", false, choser, new ActionListener(){
								@Override
								public void actionPerformed(ActionEvent e) {
									Main.bgOut = choser.getColor();
									btnNewButton.setBackground(Main.bgOut);
									Main.table.repaint();
								}
							}, null);
							dg.setVisible(true);
						}
					});
				}
			}
			{
				JPanel panel_1 = new JPanel();
				panel_2.add(panel_1);
				panel_1.setLayout(new GridLayout(0, 3, 5, 5));
				{
					JLabel lblColorAck = new JLabel("ACK OUT");
					lblColorAck.setHorizontalAlignment(SwingConstants.CENTER);
					panel_1.add(lblColorAck);
				}
				{
					button_8 = new JButton("");
					panel_1.add(button_8);
					button_8.setBackground(Main.colorAckOut);
					// Same chooser flow, bound to Main.colorAckOut.
					button_8.addActionListener(new ActionListener(){

						@Override
						public void actionPerformed(ActionEvent e) {
							final JColorChooser choser = new JColorChooser(Main.colorAckOut);
							for(AbstractColorChooserPanel panel : choser.getChooserPanels()){
								if(panel.getDisplayName().equals("Swatches")){
									choser.setChooserPanels(new AbstractColorChooserPanel[] { panel });
									break;
								}
							}
							choser.setPreviewPanel(new JPanel());
							JDialog dg = JColorChooser.createDialog(PreferencesDialog.this, "ACK OUT foreground color", false, choser, new ActionListener(){
								@Override
								public void actionPerformed(ActionEvent e) {
									Main.colorAckOut = choser.getColor();
									button_8.setBackground(Main.colorAckOut);
									Main.table.repaint();
								}
							}, null);
							dg.setVisible(true);
						}
					});
				}
				{
					button_9 = new JButton("");
					panel_1.add(button_9);
					button_9.setBackground(Main.bgAckOut);
					// Same chooser flow, bound to Main.bgAckOut.
					button_9.addActionListener(new ActionListener(){

						@Override
						public void actionPerformed(ActionEvent e) {
							final JColorChooser choser = new JColorChooser(Main.bgAckOut);
							for(AbstractColorChooserPanel panel : choser.getChooserPanels()){
								if(panel.getDisplayName().equals("Swatches")){
									choser.setChooserPanels(new AbstractColorChooserPanel[] { panel });
									break;
								}
							}
							choser.setPreviewPanel(new JPanel());
							JDialog dg = JColorChooser.createDialog(PreferencesDialog.this, "ACK OUT background color", false, choser, new ActionListener(){
								@Override
								public void actionPerformed(ActionEvent e) {
									Main.bgAckOut = choser.getColor();
									button_9.setBackground(Main.bgAckOut);
									Main.table.repaint();
								}
							}, null);
							dg.setVisible(true);
						}
					});
				}
			}
			{
				JPanel panel_1 = new JPanel();
				panel_2.add(panel_1);
				panel_1.setLayout(new GridLayout(0, 3, 5, 5));
				{
					JLabel lblColorIn = new JLabel("IN");
					lblColorIn.setHorizontalAlignment(SwingConstants.CENTER);
					panel_1.add(lblColorIn);
				}
				{
					button_1 = new JButton("");
					panel_1.add(button_1);
					button_1.setBackground(Main.colorIn);
					// Same chooser flow, bound to Main.colorIn.
					button_1.addActionListener(new ActionListener(){

						@Override
						public void actionPerformed(ActionEvent e) {
							final JColorChooser choser = new JColorChooser(Main.colorIn);
							for(AbstractColorChooserPanel panel : choser.getChooserPanels()){
								if(panel.getDisplayName().equals("Swatches")){
									choser.setChooserPanels(new AbstractColorChooserPanel[] { panel });
									break;
								}
							}
							choser.setPreviewPanel(new JPanel());
							JDialog dg = JColorChooser.createDialog(PreferencesDialog.this, "IN foreground color", false, choser, new ActionListener(){
								@Override
								public void actionPerformed(ActionEvent e) {
									Main.colorIn = choser.getColor();
									button_1.setBackground(Main.colorIn);
									Main.table.repaint();
								}
							}, null);
							dg.setVisible(true);
						}
					});
				}
				{
					button_2 = new JButton("");
					panel_1.add(button_2);
					button_2.setBackground(Main.bgIn);
					// Same chooser flow, bound to Main.bgIn.
					button_2.addActionListener(new ActionListener(){

						@Override
						public void actionPerformed(ActionEvent e) {
							final JColorChooser choser = new JColorChooser(Main.bgIn);
							for(AbstractColorChooserPanel panel : choser.getChooserPanels()){
								if(panel.getDisplayName().equals("Swatches")){
									choser.setChooserPanels(new AbstractColorChooserPanel[] { panel });
									break;
								}
							}
							choser.setPreviewPanel(new JPanel());
							JDialog dg = JColorChooser.createDialog(PreferencesDialog.this, "IN background color", false, choser, new ActionListener(){
								@Override
								public void actionPerformed(ActionEvent e) {
									Main.bgIn = choser.getColor();
									button_2.setBackground(Main.bgIn);
									Main.table.repaint();
								}
							}, null);
							dg.setVisible(true);
						}
					});
				}
			}
			{
				JPanel panel_1 = new JPanel();
				panel_2.add(panel_1);
				panel_1.setLayout(new GridLayout(0, 3, 5, 5));
				{
					JLabel lblColorAck1 = new JLabel("ACK IN");
					lblColorAck1.setHorizontalAlignment(SwingConstants.CENTER);
					panel_1.add(lblColorAck1);
				}
				{
					button_3 = new JButton("");
					panel_1.add(button_3);
					button_3.setBackground(Main.colorAckIn);
					// Same chooser flow, bound to Main.colorAckIn.
					button_3.addActionListener(new ActionListener(){

						@Override
						public void actionPerformed(ActionEvent e) {
							final JColorChooser choser = new JColorChooser(Main.colorAckIn);
							for(AbstractColorChooserPanel panel : choser.getChooserPanels()){
								if(panel.getDisplayName().equals("Swatches")){
									choser.setChooserPanels(new AbstractColorChooserPanel[] { panel });
									break;
								}
							}
							choser.setPreviewPanel(new JPanel());
							JDialog dg = JColorChooser.createDialog(PreferencesDialog.this, "ACK IN foreground color", false, choser, new ActionListener(){
								@Override
								public void actionPerformed(ActionEvent e) {
									Main.colorAckIn = choser.getColor();
									button_3.setBackground(Main.colorAckIn);
									Main.table.repaint();
								}
							}, null);
							dg.setVisible(true);
						}
					});
				}
				{
					button_4 = new JButton("");
					panel_1.add(button_4);
					button_4.setBackground(Main.bgAckIn);
					// Same chooser flow, bound to Main.bgAckIn.
					button_4.addActionListener(new ActionListener(){

						@Override
						public void actionPerformed(ActionEvent e) {
							final JColorChooser choser = new JColorChooser(Main.bgAckIn);
							for(AbstractColorChooserPanel panel : choser.getChooserPanels()){
								if(panel.getDisplayName().equals("Swatches")){
									choser.setChooserPanels(new AbstractColorChooserPanel[] { panel });
									break;
								}
							}
							choser.setPreviewPanel(new JPanel());
							JDialog dg = JColorChooser.createDialog(PreferencesDialog.this, "ACK IN background color", false, choser, new ActionListener(){
								@Override
								public void actionPerformed(ActionEvent e) {
									Main.bgAckIn = choser.getColor();
									button_4.setBackground(Main.bgAckIn);
									Main.table.repaint();
								}
							}, null);
							dg.setVisible(true);
						}
					});
				}
			}
			{
				JPanel panel_1 = new JPanel();
				panel_2.add(panel_1);
				panel_1.setLayout(new GridLayout(0, 3, 5, 5));
				{
					JLabel lblColorNack = new JLabel("NACK");
					lblColorNack.setHorizontalAlignment(SwingConstants.CENTER);
					panel_1.add(lblColorNack);
				}
				{
					button_5 = new JButton("");
					panel_1.add(button_5);
					button_5.setBackground(Main.colorNak);
					// Same chooser flow, bound to Main.colorNak.
					button_5.addActionListener(new ActionListener(){

						@Override
						public void actionPerformed(ActionEvent e) {
							final JColorChooser choser = new JColorChooser(Main.colorNak);
							for(AbstractColorChooserPanel panel : choser.getChooserPanels()){
								if(panel.getDisplayName().equals("Swatches")){
									choser.setChooserPanels(new AbstractColorChooserPanel[] { panel });
									break;
								}
							}
							choser.setPreviewPanel(new JPanel());
							JDialog dg = JColorChooser.createDialog(PreferencesDialog.this, "NACK foreground color", false, choser, new ActionListener(){
								@Override
								public void actionPerformed(ActionEvent e) {
									Main.colorNak = choser.getColor();
									button_5.setBackground(Main.colorNak);
									Main.table.repaint();
								}
							}, null);
							dg.setVisible(true);
						}
					});
				}
				{
					// Unlike the other buttons, this one gets its listener further down, after
					// every row is built; the field must be assigned here before that point or the
					// later addActionListener call would throw.
					button = new JButton("");
					panel_1.add(button);
					button.setBackground(Main.bgNak);
				}
			}
			{
				JPanel panel_1 = new JPanel();
				panel_2.add(panel_1);
				panel_1.setLayout(new GridLayout(0, 3, 5, 5));
				{
					JLabel lblReset = new JLabel("BUS RESET");
					lblReset.setHorizontalAlignment(SwingConstants.CENTER);
					panel_1.add(lblReset);
				}
				{
					// Here the listener is attached before the button is added. Grid position
					// follows add order alone, so adding button_7 before button_6 still puts
					// foreground in the middle column.
					button_7 = new JButton("");
					button_7.setBackground(Main.colorReset);
					button_7.addActionListener(new ActionListener(){

						@Override
						public void actionPerformed(ActionEvent e) {
							final JColorChooser choser = new JColorChooser(Main.colorReset);
							for(AbstractColorChooserPanel panel : choser.getChooserPanels()){
								if(panel.getDisplayName().equals("Swatches")){
									choser.setChooserPanels(new AbstractColorChooserPanel[] { panel });
									break;
								}
							}
							choser.setPreviewPanel(new JPanel());
							JDialog dg = JColorChooser.createDialog(PreferencesDialog.this, "BUS RESET foreground color", false, choser, new ActionListener(){
								@Override
								public void actionPerformed(ActionEvent e) {
									Main.colorReset = choser.getColor();
									button_7.setBackground(Main.colorReset);
									Main.table.repaint();
								}
							}, null);
							dg.setVisible(true);
						}
					});
					panel_1.add(button_7);
				}
				{
					button_6 = new JButton("");
					button_6.setBackground(Main.bgReset);
					button_6.addActionListener(new ActionListener(){

						@Override
						public void actionPerformed(ActionEvent e) {
							final JColorChooser choser = new JColorChooser(Main.bgReset);
							for(AbstractColorChooserPanel panel : choser.getChooserPanels()){
								if(panel.getDisplayName().equals("Swatches")){
									choser.setChooserPanels(new AbstractColorChooserPanel[] { panel });
									break;
								}
							}
							choser.setPreviewPanel(new JPanel());
							JDialog dg = JColorChooser.createDialog(PreferencesDialog.this, "BUS RESET background color", false, choser, new ActionListener(){
								@Override
								public void actionPerformed(ActionEvent e) {
									Main.bgReset = choser.getColor();
									button_6.setBackground(Main.bgReset);
									Main.table.repaint();
								}
							}, null);
							dg.setVisible(true);
						}
					});
					panel_1.add(button_6);
				}
			}
			
			// Wires the NACK background button assigned earlier; the flow matches the other
			// buttons and is bound to Main.bgNak.
			button.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent e) {
					final JColorChooser choser = new JColorChooser(Main.bgNak);
					for(AbstractColorChooserPanel panel : choser.getChooserPanels()){
						if(panel.getDisplayName().equals("Swatches")){
							choser.setChooserPanels(new AbstractColorChooserPanel[] { panel });
							break;
						}
					}
					choser.setPreviewPanel(new JPanel());
					JDialog dg = JColorChooser.createDialog(PreferencesDialog.this, "NACK background color", false, choser, new ActionListener(){
						@Override
						public void actionPerformed(ActionEvent e) {
							Main.bgNak = choser.getColor();
							button.setBackground(Main.bgNak);
							Main.table.repaint();
						}
					}, null);
					dg.setVisible(true);
				}
			});
		}
		
		
		
		
		
		
		
		
		
		// Switches the global look-and-feel again now that the grid exists. Already-built
		// components keep their Metal delegates, because setLookAndFeel does not restyle existing
		// components. The button pane below and every chooser dialog created on a later click use
		// the new look.
		try {
		      UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
				} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
					// The Windows look-and-feel class is missing or unsupported on some runtimes,
					// so Nimbus is tried as the fallback.
					try {
						UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
					} catch (ClassNotFoundException | InstantiationException
							| IllegalAccessException
							| UnsupportedLookAndFeelException ex) {
						ex.printStackTrace();
					}
					// Prints the Windows failure after the Nimbus attempt, so a trace appears even
					// when the fallback succeeded.
					e.printStackTrace();
				}
		
		
		
		{
			// The pane sits in the content pane's south region, outside the bordered contentPanel,
			// so it spans the dialog's full width.
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				// Only an OK button is offered, since each color is already applied when its
				// chooser's OK is pressed. OK here just closes the dialog and persists the values.
				JButton okButton = new JButton("OK");
				okButton.setActionCommand("OK");
				okButton.addActionListener(new ActionListener(){

					@Override
					public void actionPerformed(ActionEvent e) {
						// Hiding first lets the dialog disappear at once instead of waiting for
						// the save to finish.
						PreferencesDialog.this.setVisible(false);
						// The save runs off the event dispatch thread so file work cannot stall
						// the UI. Each OK press starts its own new thread.
						new Thread("Preferences saver"){
							public void run(){
								PreferencesStorage.save();
							}
						}.start();
					}});
				buttonPane.add(okButton);
				// Makes Enter trigger OK while the dialog has focus.
				getRootPane().setDefaultButton(okButton);
			}
		}
	}

	/**
	 * Copies the twelve Main color fields back into the button backgrounds, so the dialog matches
	 * values that changed since it was built. It does not repaint the table or touch chooser
	 * dialogs that are already open. Like any Swing update, it belongs on the event dispatch
	 * thread.
	 */
	public void update() {
		btnNewButton.setBackground(Main.bgOut);
		btnForeground.setBackground(Main.colorOut);
		
		button_9.setBackground(Main.bgAckOut);
		button_8.setBackground(Main.colorAckOut);
		
		button_2.setBackground(Main.bgIn);
		button_1.setBackground(Main.colorIn);
		
		button_4.setBackground(Main.bgAckIn);
		button_3.setBackground(Main.colorAckIn);
		
		button.setBackground(Main.bgNak);
		button_5.setBackground(Main.colorNak);
		
		// Unlike the other pairs, foreground is set before background here; the order has no
		// effect because each line is independent.
		button_7.setBackground(Main.colorReset);
		button_6.setBackground(Main.bgReset);
	}

}
