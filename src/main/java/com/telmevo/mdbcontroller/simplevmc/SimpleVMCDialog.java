/*
 * Shows a Swing front panel for the simulated vending machine: a text display of the credit, a
 * price spinner, Vend and Cancel buttons, and an Active box that starts or stops the SimpleVMC it
 * creates. The state byte is shared with that controller, which rewrites it as credit changes, and
 * it decides what each button does. A cash vend is timed on a one-thread scheduled executor that
 * deducts the price after vendTime and then pays out change. A reader vend is sent to the cashless
 * device, and its outcome comes back through vendResult. readerReset and readerResetVend cancel
 * reader-held credit and hand it to dispenseWholeCredit.
 */
package com.telmevo.mdbcontroller.simplevmc;

import com.telmevo.mdbcontroller.USBManagerHighLevel;
import com.telmevo.mdbcontroller.logger.Logger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class SimpleVMCDialog extends JDialog {
	public static class State {
		public final static byte 
			IDLE = 0x00,
			CHOOSE = 0x01,
			INSUFF_FUNDS = 0x02,
			VENDING = 0x03,
			CHANGE_PAYOUT = 0x04;
	}
	/**
	 * Static, so one worker thread serves every dialog. Tasks run off the Swing event thread,
	 * which is why the cash-path tasks wrap their UI work in invokeLater.
	 */
	public static ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);
	/**
	 * In milliseconds; insufficient-funds messages stay up for vendTime - 2000 = 3000 ms.
	 */
	public final static long
		vendTime = 5000;
	/**
	 * Pending end-of-vend task kept so Cancel can stop it. cancel(false) returns false once the
	 * task has started, and the cancel branch then does nothing.
	 */
	ScheduledFuture<?> vendScheduledFuture;
	public byte state;
	private final JPanel contentPanel = new JPanel();
	
	JTextPane display;
	public JLabel lblStatus;
	JSpinner spinner;
	/**
	 * Each template's %c is replaced with the credit formatted by the controller's "#0.00"
	 * formatter.
	 */
	public final static String
		onIdle = "Ready...\r\nCredit: %c",
		onCredit = "Select price\r\nCredit: %c",
		insuffFunds = "Insufficient funds...\r\nCredit: %c",
		vending = "Vending...\r\nCredit: %c",
		changePayout = "Paying out change...\r\nCredit: %c";
	
	public void setDisplayText(String text) {
		display.setText(text);
	}
	
	public SimpleVMC vmc;
	
	/**
	 * Create the dialog.
	 */
	public SimpleVMCDialog() {
		setTitle("VMC Simulator");
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		
		setBounds(100, 100, 428, 200);
		this.getContentPane().setLayout(new BorderLayout());
		
		vmc = new SimpleVMC(this);
		
		state = State.IDLE;
		
		JPanel buttonPane = new JPanel();
		FlowLayout fl_buttonPane = new FlowLayout(FlowLayout.LEFT);
		buttonPane.setLayout(fl_buttonPane);
		this.getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
		JCheckBox chckbxNewCheckBox = new JCheckBox("Always on top");
		buttonPane.add(chckbxNewCheckBox);
		
		lblStatus = new JLabel("");
		lblStatus.setBorder(new EmptyBorder(0, 16, 0, 0));
		lblStatus.setHorizontalAlignment(SwingConstants.TRAILING);
		buttonPane.add(lblStatus);
		
		{
			this.getContentPane().add(contentPanel, BorderLayout.CENTER);
		}
		
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.setLayout(new BorderLayout(0, 0));
		
		display = new JTextPane();
		display.setFont(new Font("Lucida Sans Typewriter", Font.BOLD, 16));
		display.setText(onIdle.replace("%c", vmc.formatter.format(0.0)));
		display.setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));
		display.setEditable(false);
		display.setAlignmentY(Component.TOP_ALIGNMENT);
		contentPanel.add(display, BorderLayout.NORTH);
		{
			JPanel panel = new JPanel();
			contentPanel.add(panel, BorderLayout.CENTER);
			
			JLabel lblVendAmount = new JLabel("Vend amount");
			
			panel.add(lblVendAmount);
			
			spinner = new JSpinner();
			// Double arguments make the model return Double values, so the cast in the Vend
			// handler holds; the range is 0.01 to 10.00 in 0.01 steps, starting at 1.0.
			spinner.setModel(new SpinnerNumberModel(1.0, 0.01, 10.00, 0.01));
			panel.add(spinner);
		}
		{
			JPanel panel = new JPanel();
			FlowLayout flowLayout = (FlowLayout) panel.getLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			contentPanel.add(panel, BorderLayout.SOUTH);
			{
				btnNewButton = new JButton("Cancel vend");
				// Starts disabled; it is enabled only when a vend enters VENDING and disabled
				// again when a vend finishes or is cancelled.
				btnNewButton.setEnabled(false);
				btnNewButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// In CHOOSE with cash credit, the display is refreshed and all credit is
						// paid out. Reader credit goes through readerReset instead.
						if (state == State.CHOOSE) {
							if (vmc.creditFromCashless == -1) {
								vmc.updateCurrentCredit(0.0d);
								Logger.log(1, "Dispense whole credit");
								vmc.dispenseWholeCredit();
								
								btnNewButton_1.setEnabled(true);
								btnNewButton.setEnabled(false);
							} else {
								readerReset();
							}
						}
						if (state == State.VENDING) {
							if (vendScheduledFuture.cancel(false)) {
								if (vmc.creditFromCashless == -1) {
									vmc.updateCurrentCredit(0.0d);
									vmc.dispenseWholeCredit();
									
									btnNewButton_1.setEnabled(true);
									btnNewButton.setEnabled(false);
								} else {
									readerResetVend();
								}
							}
						}
					}
				});
				
				chckbxActive = new JCheckBox("Active");
				chckbxActive.setEnabled(false);
				chckbxActive.setBorder(new EmptyBorder(0, 0, 0, 84));
				chckbxActive.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						// init runs only when the USB manager reports it has started; otherwise
						// the tick is undone.
						if (chckbxActive.isSelected()) {
							if (USBManagerHighLevel.hasStarted())
								vmc.init();
							else
								chckbxActive.setSelected(false);
						} else
							vmc.close();
							
					}
				});
				
				panel.add(chckbxActive);
				panel.add(btnNewButton);
				
				
			}
			{
				btnNewButton_1 = new JButton("Vend");
				btnNewButton_1.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (state == State.CHOOSE) {
							btnNewButton_1.setEnabled(false);
							double price = (double) spinner.getValue();
							// Reader credit: the vend flag marks a request in flight, and the
							// reply arrives later through vendResult.
							if (vmc.creditFromCashless != -1) {
								vend = true;
								vmc.cashless[vmc.creditFromCashless].vend(price);
							} else {
								// The 0.000001 margin absorbs rounding in the summed double
								// credit, so a price of 1.00 against a credit of 1.00 is accepted.
								if (price > vmc.credit + 0.000001) {
									state = State.INSUFF_FUNDS;
									vmc.updateCurrentCredit(0);
									timer.schedule(new Runnable() {
										public void run() {
											SwingUtilities.invokeLater(() -> {
											state = State.CHOOSE;
											vmc.updateCurrentCredit(0);
											btnNewButton_1.setEnabled(true);
											});
										}
									},SimpleVMCDialog.vendTime - 2000, TimeUnit.MILLISECONDS);
								} else {
									// The state is set before the refresh so that
									// updateCurrentCredit(0) draws the vending text.
									state = State.VENDING;
									btnNewButton.setEnabled(true);
									vmc.updateCurrentCredit(0);
									vendScheduledFuture = timer.schedule(new Runnable() {
										public void run() {
											SwingUtilities.invokeLater(() -> {
											// Example: credit 2.00 with price 1.25 leaves 0.75,
											// and dispenseWholeCredit then pays out that 0.75.
											vmc.updateCurrentCredit(-price);
											btnNewButton_1.setEnabled(true);
											btnNewButton.setEnabled(false);
											vmc.dispenseWholeCredit();	
											});
										}
									},SimpleVMCDialog.vendTime, TimeUnit.MILLISECONDS);
								}
							}
						}
					}
				});
				panel.add(btnNewButton_1);
			}
		}
		chckbxNewCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				setAlwaysOnTop(chckbxNewCheckBox.isSelected());
			}
		});
	}
	
	/**
	 * If a reader vend request is still pending, it is cancelled first and the payout runs in the
	 * cancel callback. The two-argument update keeps the reader index, so dispenseWholeCredit ends
	 * the reader session rather than using the changer.
	 */
	public void readerReset() {
		if (vend) {
			vmc.cashless[vmc.creditFromCashless].cancelVend(new Callback() {
				@Override
				public void run(byte type, byte[] raw) {
					Logger.log(1, "VMC Credit dispense");
					vmc.updateCurrentCredit(0, vmc.creditFromCashless);
					vmc.dispenseWholeCredit();
					
					btnNewButton_1.setEnabled(true);
					btnNewButton.setEnabled(false);
				}
			});
		} else {
			Logger.log(1, "VMC Credit dispense");
			vmc.updateCurrentCredit(0, vmc.creditFromCashless);
			Logger.log(1, "Dispense whole credit");
			vmc.dispenseWholeCredit();
			
			btnNewButton_1.setEnabled(true);
			btnNewButton.setEnabled(false);
		}
	}
	
	/**
	 * Used when a reader-credit vend is cancelled while VENDING. It reports a vend failure to the
	 * reader, then ends the session through dispenseWholeCredit.
	 */
	public void readerResetVend() {
		vmc.updateCurrentCredit(0, vmc.creditFromCashless);
		vmc.cashless[vmc.creditFromCashless].vendFailure(new Callback() {
			@Override
			public void run(byte type, byte[] raw) {
				vmc.dispenseWholeCredit();
			}
		});
		
		btnNewButton_1.setEnabled(true);
		btnNewButton.setEnabled(false);
	}
	
	/**
	 * True from the moment a reader vend request is sent until vendResult consumes its answer.
	 */
	boolean vend = false;
	private JButton btnNewButton_1;
	public JCheckBox chckbxActive;
	private JButton btnNewButton;
	/**
	 * Ignored unless a reader vend is pending. On failure, INSUFF_FUNDS is shown for 3000 ms and
	 * then the credit goes back out. On success, VENDING runs for 5000 ms, the amount is deducted,
	 * vendSuccess is reported, and then the session ends.
	 */
	public void vendResult(boolean success, final double amount) {
		if (vend) {
			vend = false;
			if (!success) {
				state = State.INSUFF_FUNDS;
				vmc.updateCurrentCredit(0, vmc.creditFromCashless);
				timer.schedule(new Runnable() {
					public void run() {
						btnNewButton_1.setEnabled(true);
						btnNewButton.setEnabled(false);
						vmc.dispenseWholeCredit();
					}
				},SimpleVMCDialog.vendTime - 2000, TimeUnit.MILLISECONDS);
			} else {
				state = State.VENDING;
				btnNewButton.setEnabled(true);
				vmc.updateCurrentCredit(0, vmc.creditFromCashless);
				vendScheduledFuture = timer.schedule(new Runnable() {
					public void run() {
						// Example: reader credit 3.00 with amount 1.00 leaves 2.00; the index is
						// kept, so the later payout ends that reader's session.
						vmc.updateCurrentCredit(-amount, vmc.creditFromCashless);
						vmc.cashless[vmc.creditFromCashless].vendSuccess(new Callback() {
							@Override
							public void run(byte type, byte[] raw) {
								btnNewButton_1.setEnabled(true);
								btnNewButton.setEnabled(false);
								vmc.dispenseWholeCredit();
							}
						});
					}
				},SimpleVMCDialog.vendTime, TimeUnit.MILLISECONDS);
			}
		}
	}
}
