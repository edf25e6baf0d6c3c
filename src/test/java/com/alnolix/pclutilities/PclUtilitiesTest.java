/*
 * Robolectric test that bonds a card terminal and a printer, then checks that PclUtilities lists
 * only the terminal as a companion and that it starts unactivated. ActivateCompanion must return
 * 0, after which a fresh listing shows the terminal activated and getActivatedAddress returns its
 * address.
 */
package com.alnolix.pclutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

import standins.BluetoothPeers;
import standins.CardTerminal;

@RunWith(RobolectricTestRunner.class)
public class PclUtilitiesTest {

	@Test
	public void listsBondedTerminalsAndActivatesOne() {
		Context context = RuntimeEnvironment.getApplication();
		BluetoothPeers.pair("54:7F:54:00:00:01", "Terminal", new CardTerminal("80000001"));
		BluetoothPeers.pair("00:11:22:33:44:55", "Printer", (in, out) -> { });
		PclUtilities utilities = new PclUtilities(context, context.getPackageName(), "pairing_addr.txt");

		Set<PclUtilities.BluetoothCompanion> companions = utilities.GetPairedCompanions();
		// Two devices are bonded, but only the terminal comes back; the printer at
		// 00:11:22:33:44:55 is left out of the set.
		assertEquals(1, companions.size());
		PclUtilities.BluetoothCompanion terminal = companions.iterator().next();
		assertEquals("54:7F:54:00:00:01", terminal.getBluetoothDevice().getAddress());
		assertFalse(terminal.isActivated());

		// A fresh GetPairedCompanions call is needed to see the activation, because the companion
		// read earlier was taken before it.
		assertEquals(0, utilities.ActivateCompanion("54:7F:54:00:00:01"));
		assertTrue(utilities.GetPairedCompanions().iterator().next().isActivated());
		assertEquals("54:7F:54:00:00:01", utilities.getActivatedAddress());
	}
}
