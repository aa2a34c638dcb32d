/*
 * Runnable that ends the whole JVM process with exit status zero when run.
 */
package com.zenbevio.exit;

final class ExitRunnable implements Runnable {
    @Override
    public void run() {
        // Stops every thread, not just the caller's.
        System.exit(0);
    }
}
