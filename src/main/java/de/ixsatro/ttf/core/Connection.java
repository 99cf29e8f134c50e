/*
 * Models a dependency link from one task to another with a fixed id, endpoints and type
 * (start-start, end-end or end-before-start), a changeable delay, and an active flag that activate
 * and deactivate toggle.
 */
package de.ixsatro.ttf.core;

public class Connection {

	public static final int TYPE_START_START = 0;
	public static final int TYPE_END_END = 1;
	public static final int TYPE_END_BEFORE_START = 2;

	public final long id;
	public final Task fromTask, toTask;
	public final int type;
	public int delay;

	private boolean mIsActive = true;

	/**
	 * Always throws, so instances can only come from the package-private constructor below.
	 */
	private Connection() throws NoSuchMethodException {
		throw new NoSuchMethodException();
	}

	Connection(long id, Task fromTask, Task toTask, int type, int delay) {
		this.id = id;
		this.fromTask = fromTask;
		this.toTask = toTask;
		this.type = type;
		this.delay = delay;
	}

	/**
	 * Marks the connection as active.
	 */
	public void activate() {
		mIsActive = true;
	}

	/**
	 * Marks the connection as inactive.
	 */
	public void deactivate() {
		mIsActive = false;
	}

	public boolean isActive() {
		return mIsActive;
	}

	@Override
	public String toString() {
		return "Id: " + id + " from " + fromTask.id + " to " + toTask.id
				+ " delay " + delay;
	}

}
