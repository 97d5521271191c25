/*
 * Runnable that calls reloadDraftThreads on its ThreadDraftCache when run.
 */
package unnamed;

class RefreshTask implements Runnable {
	final ThreadDraftCache syncer;

	RefreshTask(final ThreadDraftCache syncer) {
		this.syncer = syncer;
	}

	@Override
	public void run() {
		syncer.reloadDraftThreads();
	}
}
