/*
 * Swing window that shows device text and sends typed lines to the device. The constructor builds
 * the frame hidden and stores itself and its widgets in static fields. The static write and clear
 * act on the most recently built window and need one to exist first. Pressing Enter or Send sends
 * the field's text through USBManagerHighLevel.
 */
package com.telmevo.mdbcontroller.console;

import com.telmevo.mdbcontroller.USBManagerHighLevel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ConsoleWindow extends JFrame {

	private JPanel contentPane;
	private JButton btnSend;
	static JTextField textField;
	static JTextArea textArea;
	static ConsoleWindow th;
	static JCheckBox chckbxmntmAutoscroll;
	static JScrollPane scrollPane;
	/**
	 * Create the frame.
	 */
	public ConsoleWindow() {
		// Hiding instead of disposing keeps the instance and its static widgets usable by write
		// after the user closes the window.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));
		setTitle("Device console");
				
		this.scrollPane = new JScrollPane();
		contentPane.add(scrollPane);
		
		this.textArea = new JTextArea();
		textArea.setEditable(false);
		this.scrollPane.setViewportView(textArea);
		
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(5, 0, 0, 0));
		contentPane.add(panel, BorderLayout.SOUTH);
		panel.setLayout(new BorderLayout(5, 0));
		
		this.textField = new JTextField();
		panel.add(textField, BorderLayout.CENTER);
		this.textField.setColumns(10);
		this.textField.addKeyListener(new KeyListener()
				{

					@Override
					public void keyTyped(KeyEvent e) {
					}

					@Override
					public void keyPressed(KeyEvent e) {
						// Enter reuses the button's handler, so both take the same send path.
						if(e.getKeyCode()==KeyEvent.VK_ENTER)
							btnSend.doClick();
					}

					@Override
					public void keyReleased(KeyEvent e) {
					}
			
				});
		
		this.btnSend = new JButton("Send");
		panel.add(this.btnSend, BorderLayout.EAST);
		
		chckbxmntmAutoscroll = new JCheckBox("Autoscroll");
		panel.add(chckbxmntmAutoscroll, BorderLayout.WEST);
		
		this.btnSend.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						try
						{
							String str=textField.getText();
							// Nothing is sent while disconnected or for an empty field, and the
							// text stays in the field.
							if(USBManagerHighLevel.isConnected()&&str.length()>0)
							{
								// A newline ends each command, so "reset" goes out as six ASCII
								// bytes.
								byte[] bytes=(str+"\n").getBytes("ASCII");
								USBManagerHighLevel.sendRaw(bytes);
								textField.setText("");
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
		
		th=this;
		setVisible(false);
	}
	public static void clear()
	{
		textArea.setText("");
		textField.setText("");
	}
	public static void write(String str)
	{
		if(th!=null)
		{
			// Text arriving while the window is hidden is dropped, not buffered.
			if(th.isVisible())
				textArea.append(str+"\n");
		}
		
		if(chckbxmntmAutoscroll.isSelected())
		{
			// Deferred so the scroll happens after the append has updated the scroll bar's
			// maximum.
			SwingUtilities.invokeLater(new Runnable()
			{

			     public void run()
			     {
			       JScrollBar bar = scrollPane.getVerticalScrollBar();
			       bar.setValue(bar.getMaximum());
			     }
			   });
		}
	}
}
