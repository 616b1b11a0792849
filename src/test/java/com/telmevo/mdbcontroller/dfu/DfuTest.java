/*
 * Checks DFU support in three ways: decoding a six-byte status answer, getting null when neither a
 * device interface nor the firmware service is found, and making sure the DFU dialog does not
 * stack button listeners when its file-selection step is reached twice. The last test starts the
 * whole program and reads private fields of Main and DfuDialog by reflection.
 */
package com.telmevo.mdbcontroller.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.swing.JButton;

import org.junit.Test;

import com.telmevo.mdbcontroller.DfuDialog;
import com.telmevo.mdbcontroller.Main;
import com.telmevo.mdbcontroller.TestApp;

public class DfuTest {

	@Test
	public void statusDecodesTheGetStatusAnswer() {
		// Bytes 1 to 3 are read low byte first as the poll timeout, so 01 02 C3 gives 0xC30201;
		// byte 4 is the state, and 2 maps to DFU_IDLE.
		DfuStatus idle = new DfuStatus(new byte[] { 0x00, 0x01, 0x02, (byte) 0xC3, 2, 0 });
		assertTrue(idle.isOK());
		assertEquals(0xC30201, idle.getPollTimeout());
		assertEquals(DfuStatus.State.DFU_IDLE, idle.getState());
		assertEquals(DfuStatus.State.DFU_DOWNLOAD_IDLE, new DfuStatus(new byte[] { 0, 0, 0, 0, 5, 0 }).getState());
		// A nonzero first byte (0x0A) makes isOK false, and state 10 maps to DFU_ERROR.
		DfuStatus error = new DfuStatus(new byte[] { 0x0A, 0, 0, 0, 10, 0 });
		assertFalse(error.isOK());
		assertEquals(DfuStatus.State.DFU_ERROR, error.getState());
	}

	@Test
	public void noInterfaceAndNoServiceEndInNull() {
		DfuDevice dev = new DfuDevice();
		dev.init();
		assertNull(dev.initDevice(0x0483, (short) 0xdf11, false, false));
		assertNull(Main.fetchFirmwareVersion());
	}

	// Reaching step 3 (select file) again after a Cancel there: one click on "..." or "Update to latest" must start one uploader, not one per visit.
	@Test
	public void fileSelectionReachedAgainKeepsOneListenerAButton() throws Exception {
		TestApp.start();
		Field f = Main.class.getDeclaredField("dfuDialog");
		f.setAccessible(true);
		DfuDialog dialog = (DfuDialog) f.get(null);
		JButton select = button(dialog, "btnSelect"), latest = button(dialog, "btnNewButton"), cancel = button(dialog, "cancelButton");
		dialog.dfuContinue(true);
		// doClick fires no action on a disabled button, so Cancel is enabled by hand first.
		cancel.setEnabled(true);
		cancel.doClick();
		dialog.dfuContinue(true);
		assertEquals(1, select.getActionListeners().length);
		assertEquals(1, latest.getActionListeners().length);
	}

	static JButton button(DfuDialog dialog, String name) throws Exception {
		Field f = DfuDialog.class.getDeclaredField(name);
		f.setAccessible(true);
		return (JButton) f.get(dialog);
	}
}
