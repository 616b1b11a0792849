/*
 * Simulates a vending machine controller that drives a coin changer, a bill validator and two
 * cashless readers through the shared CommandListDialog queue. init runs peripheral setup one
 * completion callback at a time and sets the static state to POLLING when the last one finishes.
 * close zeroes the credit, sets DISABLED and drops this class's queued commands. Credit is a
 * running double, and creditFromCashless tells whether it came from cash or from a reader.
 * updateCurrentCredit redraws the dialog and moves its state, while dispenseWholeCredit pays the
 * credit out or ends the reader session.
 */
package com.telmevo.mdbcontroller.simplevmc;

import com.telmevo.mdbcontroller.logger.Logger;
import com.telmevo.mdbcontroller.objects.commands.CommandListDialog;
import com.telmevo.mdbcontroller.objects.commands.CommandListDialog.ScheduledCommand;
import com.telmevo.mdbcontroller.simplevmc.peripherals.BillValidator;
import com.telmevo.mdbcontroller.simplevmc.peripherals.CashlessDevice;
import com.telmevo.mdbcontroller.simplevmc.peripherals.CoinChanger;

import java.text.DecimalFormat;

public class SimpleVMC {
	/**
	 * Initialization stages; peripheral state fields are compared against ENABLED to decide which
	 * devices may be disabled, re-enabled or asked to dispense.
	 */
	public static class InitState {
		public final static byte
			RESET = 0x00,
			POLL = 0x01,
			SETUP = 0x02,
			EXPANSION_ID = 0x03,
			EXPANSION_CAPABILITIES = 0x04,
			ENABLED = 0x05;
	}
	/**
	 * Controller-wide states; DISABLED makes sendCommand and both scheduleSendCommand overloads
	 * drop their command.
	 */
	public static class State {
		public final static byte
			DISABLED = (byte) 0xFF,
			INITIALIZING = 0x00,
			POLLING = 0x01;
	}
	public SimpleVMCDialog dialog;
	
	public CoinChanger changer;
	public BillValidator validator;
	public CashlessDevice[] cashless = new CashlessDevice[2];
	/**
	 * Static, so every SimpleVMC instance sees and changes the same value.
	 */
	public static byte state;
	
	/**
	 * Static slot that processCommand reads and clears on each incoming reply.
	 */
	public static Callback currentCallback = null;
	public double credit = 0.0d;
	/**
	 * -1 means the credit came from coins or bills; 0 or 1 is the index of the reader holding the
	 * session. The one-argument updateCurrentCredit resets it to -1, and the two-argument one
	 * records the index.
	 */
	public int creditFromCashless = -1;
	
	/**
	 * Each initialize starts only inside the previous device's completion callback, so the order
	 * is changer, validator, cashless[0], cashless[1]. POLLING is reached only after all four have
	 * replied; the reply arguments are ignored.
	 */
	public void init() {
		state = State.INITIALIZING;
		changer.initialize(new Callback() {
			@Override
			public void run(byte type, byte[] raw) {
				validator.initialize(new Callback() {
					@Override
					public void run(byte type, byte[] raw) {
						cashless[0].initialize(new Callback() {
							@Override
							public void run(byte type, byte[] raw) {
								cashless[1].initialize(new Callback() {
									@Override
									public void run(byte type, byte[] raw) {
										state = State.POLLING;
									}
								});
							}
						});
					}
				});
			}
		});
	}
	
	public void close() {
		// Zeroing credit through updateCurrentCredit also returns the dialog to IDLE and redraws
		// it; no coins are paid out here.
		updateCurrentCredit(-credit);
		SimpleVMC.state = State.DISABLED;
		// Removes only commands whose flag is set; every command this class queues passes true for
		// it.
		for (ScheduledCommand cmd : CommandListDialog.cmdQueue)
			if (cmd.simVMC)
				CommandListDialog.cmdQueue.remove(cmd);
	}
	
	public SimpleVMC(SimpleVMCDialog dialog) {
		this.dialog = dialog;
		
		// Each peripheral gets a distinct byte, and the cashless devices also get their array
		// index, matching creditFromCashless.
		changer = new CoinChanger(this, (byte) 0x08);
		validator = new BillValidator(this, (byte) 0x30);
		cashless[0] = new CashlessDevice(this, (byte) 0x10, 0);
		cashless[1] = new CashlessDevice(this, (byte) 0x60, 1);
	}
	
	public void sendCommand(byte[] raw, Callback callback) {
		if (state == State.DISABLED)
			return;
		
		// Zero delay and period -1 for a single immediate send.
		CommandListDialog.cmdQueue.offer(new ScheduledCommand(0, -1, raw, callback, true));
	}
	
	public ScheduledCommand scheduleSendCommand(long millis, byte[] raw, Callback callback) {
		if (state == State.DISABLED)
			return null;
		// Converts milliseconds to nanoseconds: 250 ms becomes 250,000,000. Returns null when
		// disabled, and unscheduleCommand ignores null.
		ScheduledCommand cmd = new ScheduledCommand(millis * 1000 * 1000, -1, raw, callback, true);
		CommandListDialog.cmdQueue.offer(cmd);
		return cmd;
	}
	public ScheduledCommand scheduleSendCommand(long millis, long period, byte[] raw, Callback callback) {
		if (state == State.DISABLED)
			return null;
		// Only the delay is converted; period is passed on unchanged.
		ScheduledCommand cmd = new ScheduledCommand(millis * 1000 * 1000, period, raw, callback, true);
		CommandListDialog.cmdQueue.offer(cmd);
		return cmd;
	}
	
	public void unscheduleCommand(ScheduledCommand cmd) {
		if (cmd != null)
			CommandListDialog.cmdQueue.remove(cmd);
	}
	
	/**
	 * "#0.00" always prints two decimals and at least one integer digit: 0 gives "0.00" and 12.5
	 * gives "12.50".
	 */
	DecimalFormat formatter = new DecimalFormat("#0.00");
	
	/**
	 * Adds a delta to the cash credit and redraws. Example: credit 0.00, dialog IDLE, amount 1.5
	 * gives credit 1.50. The idle text is drawn first, then the state is promoted to CHOOSE and
	 * overwritten with "Select price / Credit: 1.50". Passing 0 only refreshes the display for the
	 * current dialog state.
	 */
	public void updateCurrentCredit(double amount) {
		creditFromCashless = -1;
		credit += amount;
		
		// An exact zero, for example after adding -credit, forces the dialog back to IDLE whatever
		// it was.
		if (credit == 0.0d)
			dialog.state = SimpleVMCDialog.State.IDLE;
		
		if (dialog.state == SimpleVMCDialog.State.IDLE)
			dialog.setDisplayText(SimpleVMCDialog.onIdle.replace("%c", formatter.format(credit)));
		
		// Positive cash credit locks out the readers. cashless[1] is disabled inside cashless[0]'s
		// callback so the two commands go out one after another; if only cashless[1] is enabled,
		// it is disabled directly.
		if (credit > 0.0d) {
			if (cashless[0].state == InitState.ENABLED) {
				cashless[0].disable(new Callback() {
					@Override
					public void run(byte type, byte[] raw) {
						if (cashless[1].state == InitState.ENABLED) {
							cashless[1].disable(new Callback() {
								@Override
								public void run(byte type, byte[] raw) {}
							});
						}
					}
				});
			} else {
				if (cashless[1].state == InitState.ENABLED) {
					cashless[1].disable(null);
				}
			}
			
			// The first credit moves IDLE to CHOOSE, so the switch below picks the onCredit text.
			if (dialog.state == SimpleVMCDialog.State.IDLE)
				dialog.state = SimpleVMCDialog.State.CHOOSE;
			
			switch (dialog.state) {
				case SimpleVMCDialog.State.CHOOSE:
					dialog.setDisplayText(SimpleVMCDialog.onCredit.replace("%c", formatter.format(credit)));
					break;
				case SimpleVMCDialog.State.INSUFF_FUNDS:
					dialog.setDisplayText(SimpleVMCDialog.insuffFunds.replace("%c", formatter.format(credit)));
					break;
				case SimpleVMCDialog.State.VENDING:
					dialog.setDisplayText(SimpleVMCDialog.vending.replace("%c", formatter.format(credit)));
					break;
				case SimpleVMCDialog.State.CHANGE_PAYOUT:
					dialog.setDisplayText(SimpleVMCDialog.changePayout.replace("%c", formatter.format(credit)));
					break;
			}
		}
	}
	/**
	 * Same state and display logic as the one-argument form, but it records the reader index and
	 * leaves the readers enabled.
	 */
	public void updateCurrentCredit(double amount, int cashlessIndex) {
		creditFromCashless = cashlessIndex;
		credit += amount;
		
		if (credit == 0.0d)
			dialog.state = SimpleVMCDialog.State.IDLE;
		
		if (dialog.state == SimpleVMCDialog.State.IDLE)
			dialog.setDisplayText(SimpleVMCDialog.onIdle.replace("%c", formatter.format(credit)));
		
		if (credit > 0.0d) {
			if (dialog.state == SimpleVMCDialog.State.IDLE)
				dialog.state = SimpleVMCDialog.State.CHOOSE;
			
			switch (dialog.state) {
				case SimpleVMCDialog.State.CHOOSE:
					dialog.setDisplayText(SimpleVMCDialog.onCredit.replace("%c", formatter.format(credit)));
					break;
				case SimpleVMCDialog.State.INSUFF_FUNDS:
					dialog.setDisplayText(SimpleVMCDialog.insuffFunds.replace("%c", formatter.format(credit)));
					break;
				case SimpleVMCDialog.State.VENDING:
					dialog.setDisplayText(SimpleVMCDialog.vending.replace("%c", formatter.format(credit)));
					break;
				case SimpleVMCDialog.State.CHANGE_PAYOUT:
					dialog.setDisplayText(SimpleVMCDialog.changePayout.replace("%c", formatter.format(credit)));
					break;
			}
		}
	}
	
	public void addStatus(String status, byte address) {
	}
	
	/**
	 * The CHANGE_PAYOUT guard stops re-entry. updateCurrentCredit(-credit) sets credit to 0, which
	 * puts the dialog back to IDLE and releases the guard.
	 */
	public void dispenseWholeCredit() {
		if (dialog.state == SimpleVMCDialog.State.CHANGE_PAYOUT)
			return;
		dialog.state = SimpleVMCDialog.State.CHANGE_PAYOUT;
		Logger.log(1, "Payout out change: " + creditFromCashless);
		if (creditFromCashless == -1) {
			if (changer.state == InitState.ENABLED) {
				// The credit is read when dispense is requested; the callback then zeroes whatever
				// credit is current and re-enables the readers in order.
				changer.dispense(credit, new Callback() {
					@Override
					public void run(byte type, byte[] raw) {
						updateCurrentCredit(-credit);
						if (cashless[0].state == InitState.ENABLED)
							cashless[0].enable(new Callback() {
								@Override
								public void run(byte type, byte[] raw) {
									if (cashless[1].state == InitState.ENABLED) {
										cashless[1].enable(null);
									}
								}
							});
						else if (cashless[1].state == InitState.ENABLED)
							cashless[1].enable(null);						
					}
				});
			} else {
				// With no enabled changer, the credit is cleared without payout and the readers
				// are re-enabled in the same order.
				updateCurrentCredit(-credit);
				if (cashless[0].state == InitState.ENABLED)
					cashless[0].enable(new Callback() {
						@Override
						public void run(byte type, byte[] raw) {
							if (cashless[1].state == InitState.ENABLED) {
								cashless[1].enable(null);
							}
						}
					});
				else if (cashless[1].state == InitState.ENABLED)
					cashless[1].enable(null);
			}
		} else {
			// For reader credit, that reader's session is ended. The one-argument update then
			// zeroes the credit and resets creditFromCashless to -1.
			cashless[creditFromCashless].endSession();
			updateCurrentCredit(-credit);
		}
	}
	
	public void processCommand(byte type, byte[] raw) {
		Logger.log(3, "SimpleVMC","Processing command");
		// Takes the pending callback and clears the slot before dispatching, so a callback that
		// installs a new one while running is not wiped afterward.
		Callback cbk = currentCallback;
		currentCallback = null;
		CommandListDialog.processCommand(type, raw);
		if (cbk != null) {
			cbk.run(type, raw);
		}
	}
}
