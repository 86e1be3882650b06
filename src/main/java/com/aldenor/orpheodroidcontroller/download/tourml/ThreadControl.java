package com.aldenor.orpheodroidcontroller.download.tourml;

/**
 * Pause and cancel flags shared between a download task and the thread that controls it.
 * The worker polls isCancelled() before each source and each buffer: while the task is paused
 * that call holds the worker until resume() or cancel().
 */
public class ThreadControl {

	private boolean paused = false;

	private boolean cancelled = false;

	public ThreadControl() {
	}

	/**
	 * The worker stops at its next isCancelled() call until resume() or cancel().
	 */
	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
		notifyAll();
	}

	/**
	 * Also releases a paused worker, which then sees the cancellation.
	 */
	public synchronized void cancel() {
		cancelled = true;
		notifyAll();
	}

	/**
	 * Called from the worker thread only: waits while paused, then tells whether the task was
	 * cancelled.
	 */
	public synchronized boolean isCancelled() {
		while (paused && !cancelled) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupted worker counts as cancelled.
				cancelled = true;
			}
		}
		return cancelled;
	}
}
