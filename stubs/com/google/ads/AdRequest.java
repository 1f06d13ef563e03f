// Stand-in for the ads SDK, which no registry serves: a request that asks for nothing.
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	/**
	 * Ignores the device, which the real SDK records as a test device.
	 */
	public AdRequest addTestDevice(String device) {
		return this;
	}
}
