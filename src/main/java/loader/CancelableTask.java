package loader;

import app.media.StreamCopier;

/**
 * A loading task whose copy StreamCopier may stop: when its thread is interrupted or when its result
 * is no longer wanted (outdated, as the owner of the task decides). Synchronous tasks are never stopped.
 */
public abstract class CancelableTask implements StreamCopier.Cancelable {
	public final boolean synchronous;

	protected CancelableTask(final boolean synchronous) {
		this.synchronous = synchronous;
	}

	public boolean isInterrupted() {
		return Thread.currentThread().isInterrupted();
	}

	public abstract boolean isOutdated();
}
