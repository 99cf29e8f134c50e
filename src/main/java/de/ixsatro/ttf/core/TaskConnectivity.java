package de.ixsatro.ttf.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Classifies other tasks relative to one task by walking its connection chains and those of its
 * parents, then answers whether a task may be connected to it.
 */
public final class TaskConnectivity {

	/**
	 * These values index mCheckTaskCounter, so they must stay within 0 to 2.
	 */
	private final int TYPE_ES_INCOMING = 0, TYPE_ES_OUTGOING = 1,
			TYPE_ISLAND = 2;

	/**
	 * To keep track of all tasks that were already checked, including the
	 * task itself and its parents.
	 */
	private final HashSet<Task> mChecked;

	/**
	 * Tasks that must not be connected, including the task itself and its
	 * parents.
	 */
	private final HashSet<Task> mForbidden;

	/**
	 * Tasks that are reached by both incoming and outgoing end-before-start
	 * connections
	 */
	private final HashSet<Task> mIsland;

	/**
	 * Tasks that may only be connected as start
	 */
	private final HashSet<Task> mToStart;

	/**
	 * Tasks that may only be connected as end
	 */
	private final HashSet<Task> mToEnd;

	private final int[] mCheckTaskCounter = new int[3];

	public TaskConnectivity(Task task) {
		mChecked = new HashSet<Task>();
		mForbidden = new HashSet<Task>();
		mIsland = new HashSet<Task>();
		mToStart = new HashSet<Task>();
		mToEnd = new HashSet<Task>();

		final HashSet<Task> connectionTasks = new HashSet<Task>();
		// Collects the tasks directly linked to the given task: the senders of its incoming
		// connections and the receivers of its outgoing ones.
		addConnectionTasks(task.getIncomingConnection(), true, connectionTasks);
		addConnectionTasks(task.getOutgoingConnection(), false, connectionTasks);

		// handle this task and all parents as forbidden, they may not get
		// connections
		Task parent = task;
		while (parent != null) {
			addForbidden(parent);
			// Marking the task and its ancestors as checked keeps follow() from walking back into
			// them.
			mChecked.add(parent);
			parent = parent.getParentTask();
		}

		// follow this task and all parents to find their connections and thus
		// the existing "chains"
		while (task != null) {
			follow(task, connectionTasks);
			task = task.getParentTask();
		}

		// add all islands and "one side open" tasks
		mChecked.addAll(mIsland);
		mChecked.addAll(mToStart);
		mChecked.addAll(mToEnd);
	}

	/**
	 * A task can land in several sets, so forbidden is tested first and wins. A task reached by no
	 * chain may always be connected.
	 */
	public boolean canConnect(Task task, int myTaskType, boolean incomingAllowed) {
		if (isForbidden(task))
			return false;
		if (isNotConnected(task))
			return true;
		if (myTaskType == Connection.TYPE_END_BEFORE_START) {
			if (incomingAllowed)
				return isToEnd(task);
			else
				return isToStart(task);
		} else
			return isIsland(task);
	}

	private void addConnectionTasks(ArrayList<Connection> connections,
			boolean from, HashSet<Task> connectionTasks) {
		for (int i = 0; i < connections.size(); i++) {
			Connection conn = connections.get(i);
			connectionTasks.add(from ? conn.fromTask : conn.toTask);
		}
	}

	/**
	 * Iterative depth-first walk. The checkLater lists form a stack holding, per level, the task,
	 * the kind of connection used to leave it, the list index and the direction.
	 */
	private void follow(Task task, HashSet<Task> connectionTasks) {
		// a temporary list of other tasks to check later on so no recursive
		// function call is required
		final ArrayList<Task> checkLater = new ArrayList<Task>();
		final ArrayList<Integer> checkLaterType = new ArrayList<Integer>();
		final ArrayList<Integer> checkLaterIndex = new ArrayList<Integer>();
		final ArrayList<Boolean> checkLaterIncoming = new ArrayList<Boolean>();

		// follow all incoming and then all outgoing connections
		Boolean incoming = Boolean.TRUE;
		int index = 0;
		while (task != null) {
			ArrayList<Connection> connections;
			if (incoming)
				connections = task.getIncomingConnection();
			else
				connections = task.getOutgoingConnection();

			if (index < connections.size()) {
				Connection conn = connections.get(index);
				Task currentTask;
				if (incoming)
					currentTask = conn.fromTask;
				else
					currentTask = conn.toTask;

				if (mChecked.contains(currentTask))
					index++;
				else {
					int connectionType = conn.type == Connection.TYPE_END_BEFORE_START ? (incoming ? TYPE_ES_INCOMING
							: TYPE_ES_OUTGOING)
							: TYPE_ISLAND;

					// save the current task and continue with the new one
					checkLater.add(task);
					// Pushed before checkTask so the type list covers the whole path from the
					// start task to currentTask, including this connection.
					checkLaterType.add(connectionType);
					checkLaterIndex.add(index);
					checkLaterIncoming.add(incoming);

					checkTask(currentTask, checkLaterType, connectionTasks);
					// Marking before descending stops cycles from looping, so each task is
					// classified once per walk.
					mChecked.add(currentTask);

					// continue with the new task and reset index and
					// direction
					incoming = Boolean.TRUE;
					index = 0;
					
					task = currentTask;
				}
			} else {
				if (incoming) {
					incoming = Boolean.FALSE;
					index = 0;
				} else {
					// continue with a new running chain or break if there are
					// none
					// left

					// get the new values
					boolean breakWhile = checkLater.isEmpty();
					if (!breakWhile) {
						int last = checkLater.size() - 1;
						task = checkLater.remove(last);
						checkLaterType.remove(last);
						// Resume with the connection after the one that was followed.
						index = checkLaterIndex.remove(last) + 1;
						incoming = checkLaterIncoming.remove(last);
					}
					else
						task = null;
				}
			}
		}
	}

	// puts this task in "to start", "to end" or any other set
	private void checkTask(Task task, ArrayList<Integer> checkLaterType,
			HashSet<Task> connectionTasks) {
		if (isForbidden(task))
			return;

		// The counter array is shared, so it must be cleared for every task.
		Arrays.fill(mCheckTaskCounter, 0);
		final int size = checkLaterType.size();
		Boolean thisAsStart = null;
		for (int i = 0; i < size; i++) {
			int type = checkLaterType.get(i);
			mCheckTaskCounter[type]++;
			if (thisAsStart == null && type != TYPE_ISLAND)
				thisAsStart = type == TYPE_ES_INCOMING;
		}
		// Example: a path of two incoming end-before-start connections counts {2,0,0}, so the task
		// goes to mToEnd. A path of only start-start or end-end connections counts {0,0,n} and is
		// forbidden.
		final boolean hasOnlyIncoming = mCheckTaskCounter[TYPE_ES_OUTGOING] == 0
				&& mCheckTaskCounter[TYPE_ES_INCOMING] > 0;
		final boolean hasOnlyOutgoing = mCheckTaskCounter[TYPE_ES_INCOMING] == 0
				&& mCheckTaskCounter[TYPE_ES_OUTGOING] > 0;
		final boolean isOneSided = hasOnlyIncoming || hasOnlyOutgoing;
		final boolean isForbidden = mCheckTaskCounter[TYPE_ES_OUTGOING] == 0
				&& mCheckTaskCounter[TYPE_ES_INCOMING] == 0;

		if (isOneSided) {
			// this task is either not allowed to be a starting task or an
			// ending

			// a directly connected task is forbidden, otherwise it is added to
			// the set matching its one-sided connections
			if (size == 1) {
				// Only the given task's own neighbours are in connectionTasks. A one-hop neighbour
				// of a parent gets the one-sided set instead.
				if (connectionTasks.contains(task))
					addForbidden(task);
				else if (hasOnlyIncoming)
					addToEnd(task);
				else
					addToStart(task);
			} else {
				if (hasOnlyIncoming)
					addToEnd(task);
				else
					addToStart(task);
			}

			// all children are not allowed to be connected with myTask in the
			// same mode either
			if (task.isParentTask())
				addChildren(task, hasOnlyIncoming ? mToEnd : mToStart);
		} else if (isForbidden) {
			// this task is neither allowed to start nor to end with myTask
			addForbidden(task);
			if (task.isParentTask())
				addChildren(task, mForbidden);
		} else {
			// this task is either a start or ending task for myTask
			addIsland(task);
			addToStart(task);
			addToEnd(task);

			// all children are also either start or ending tasks
			if (task.isParentTask()) {
				addChildren(task, mIsland);
				addChildren(task, mToStart);
				addChildren(task, mToEnd);
			}
		}
	}

	private void addChildren(Task task, HashSet<Task> conditionSet) {
		// Works on a copy, so the task's child list is left unchanged. Descendants are not marked
		// checked, so follow() may still reach and classify them again.
		final ArrayList<Task> toCheck = new ArrayList<Task>(task.getChildTasks());

		while (!toCheck.isEmpty()) {
			final Task check = toCheck.remove(toCheck.size() - 1);
			conditionSet.add(check);

			if (check.isParentTask())
				toCheck.addAll(check.getChildTasks());
		}
	}

	void addForbidden(Task task) {
		mForbidden.add(task);
	}

	void addIsland(Task task) {
		mIsland.add(task);
	}

	void addToStart(Task task) {
		mToStart.add(task);
	}

	void addToEnd(Task task) {
		mToEnd.add(task);
	}

	public boolean isForbidden(Task task) {
		return mForbidden.contains(task);
	}

	public boolean isNotConnected(Task task) {
		return !mChecked.contains(task);
	}

	public boolean isIsland(Task task) {
		return mIsland.contains(task);
	}

	public boolean isToStart(Task task) {
		return mToStart.contains(task);
	}

	public boolean isToEnd(Task task) {
		return mToEnd.contains(task);
	}

}
