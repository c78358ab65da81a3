/*
 * Runs periodic internet checks in the background through the shared Common object, and sleeps in
 * short steps so that a stop request, the exit flag or a wake-up flag can end a wait early. Each
 * pass of run may call checkInternet, then waits through ten slices of the interval. A wait cycle
 * ends early when the network changes or netCheckState moves. A result of 2 with activity in the
 * last 8 seconds lets a check be skipped.
 */
package quarivia;

public class InetCheckThread extends Thread {
    Common common = null;
    boolean forceCheck = false;
    volatile boolean stopRequested = false;
    /**
     * Stays -1 until the first checkInternet call.
     */
    int checkResult = -1;

    public InetCheckThread(Common common) {
	this.common = common;
    }

    public InetCheckThread(Common common, boolean forceCheck) {
	this.common = common;
	this.forceCheck = forceCheck;
    }

    public void requestStop() {
	try {
	    stopRequested = true;
	} catch (Throwable throwable) {
	}
    }

    /**
     * Sleeps in 200 ms steps. Returns false when stopping, true when the
     * interval elapsed or a wake-up was requested.
     */
    boolean waitInterval(long interval) {
	try {
	    if (stopRequested || common == null || common.isexiting)
		return false;
	    // Only whole 200 ms steps are waited, so 250 gives one step, and anything under 200
	    // returns true at once.
	    long mult = interval / 200;
	    for (int i = 0; i < mult; i++) {
		InetCheckThread.sleep(200L);
		if (common.inetCheckWakeup) {
		    // Clearing the flag makes one wake-up end only one wait.
		    common.inetCheckWakeup = false;
		    return true;
		}
		if (stopRequested || common == null || common.isexiting)
		    return false;
	    }
	    return true;
	} catch (Throwable throwable) {
	    return false;
	}
    }

    boolean shouldCheck() {
	// A negative difference means the clock went backwards, and it does not count as recent
	// activity.
	if (checkResult == 2 && common.lastActivityTime != 0L
	    && Common.now() - common.lastActivityTime < 8000L
	    && Common.now() - common.lastActivityTime >= 0L)
	    return false;
	if (!common.netCheckEnabled)
	    return false;
	if (common.isBusy())
	    return false;
	if (common.hasActiveSession() && checkResult == 2)
	    return false;
	return true;
    }

    @Override
    public void run() {
	try {
	    common.registerThread("inetcheck");
	    Bootstrap.init();
	    setName("inetcheck");
	    common.trace("inetcheck1");
	    long interval = 60000L;
	    if (common.randomizeChecks) {
		interval = common.randomBetween(10000, 80000);
		InetCheckThread.sleep(common.randomBetween(200, 10000));
	    } else
		waitInterval(3000L);
	    // For example, 60000 ms gives 6000 ms per step and ten steps per cycle.
	    long inc = interval / 10L;
	    int i = -1;
	    common.checkNetworkChanged(true);
	    boolean changeDetected = false;
	    while (!stopRequested && !common.isexiting) {
		if (common.netCheckEnabled
		    && (changeDetected || checkResult != 2 || common.lastActivityTime == 0L
			|| Common.now() - common.lastActivityTime >= 8000L
			|| Common.now() - common.lastActivityTime < 0L
			|| !common.lastCheckValid()))
		    checkResult = common.checkInternet(false, forceCheck || changeDetected);
		changeDetected = false;
		for (int step = 0; step < 10; step++) {
		    // While busy, a step waits eleven slices in all, and a failed wait ends the cycle.
		    if (!waitInterval(inc) || common.isBusy() && !waitInterval(10L * inc))
			break;
		    // A state of 1 or 2 is set to 3, and the cycle ends unless the last result was 1.
		    if (common.netCheckState > 0 && common.netCheckState < 3) {
			common.netCheckState = 3;
			if (checkResult != 1)
			    break;
		    }
		    if (shouldCheck() && common.checkNetworkChanged(false)) {
			// The next pass then calls checkInternet with forcing on.
			changeDetected = true;
			break;
		    }
		}
	    }
	} catch (Throwable throwable) {
	    common.ErrorLog(2, "inetcheck stopped", throwable);
	}
    }
}
