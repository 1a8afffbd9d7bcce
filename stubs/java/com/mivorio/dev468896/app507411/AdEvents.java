// A plain stand-in for the ad service, which is not rebuilt: it leaves the ad slot empty.
package com.mivorio.dev468896.app507411;

public final class AdEvents {

	private AdEvents() {
	}

	/**
	 * Neither listener declares any method here.
	 */
	public interface OnAdLoadedListener {
	}

	public interface OnAdFailedListener {
	}
}
