/*
 * Runs a maze on a 20-node graph where links[n][d] is the node reached from n in absolute
 * direction d and costs holds each step's weight. Each move turns relative to heading, advances
 * currentNode, adds time, then searches every route to node 19 to pick a hint direction, and
 * records the shape of the junction reached. setState removes the old state's slots before adding
 * the new one's: state 0 waits for event 17, state 1 for event 16 with key 60, state 2 takes
 * direction keys, 3 shows slot 69 and 4 deactivates. Reaching time 1000 ends the game through a
 * delayed event 39.
 */
import javax.microedition.lcdui.Graphics;

public final class MazeGame extends Screen {

	public static final int[][] ROUTE_TABLE = {
			{61, 0, 0, 8},
			{62, 0, 0, 15},
			{63, 0, 3, 24},
			{64, 0, 7, 24},
			{61, 1, 12, 33},
			{62, 1, 20, 36},
			{63, 1, 27, 36}
	};
	/**
	 * The node left by the last move; hints, route search and junction shape leave it out.
	 */
	private int previousNode = 0;
	/**
	 * Exits beside the way back: 0 none to the sides, 1 left, 3 right, 2 left and ahead, 5 right
	 * and ahead, 4 left and right; slot 66 is shown with it.
	 */
	private int junctionType;
	/**
	 * -1 means no hint slot is shown.
	 */
	private byte hintSlot = -1;
	private int hintDirection = -1;
	private byte moveSlot = -1;
	private int bestCost = -1;
	private int state = -1;
	private boolean showHint = false;
	/**
	 * Absolute direction 0..3, used to index links.
	 */
	public static int heading;
	public static int currentNode;
	/**
	 * Cheapest cost from currentNode to node 19, or -1 before a search finds one.
	 */
	public static int pathLength;
	/**
	 * Hundredths shown as whole.fraction by updateTimeLabel.
	 */
	private static int time;
	private boolean firstMove = false;
	private int endTimer = -1;
	/**
	 * -1 marks no exit; links pair up, for example node 1 reaches 2 in direction 2 and node 2
	 * returns to 1 in direction 0.
	 */
	private final int[][] links = {{-1, -1, 1, -1}, {0, 6, 2, -1},
			{1, 3, -1, -1}, {-1, 5, 4, 2}, {3, -1, -1, -1}, {6, -1, -1, 3},
			{-1, 7, 5, 1}, {-1, 8, 9, 6}, {-1, -1, -1, 7}, {7, 10, 12, -1},
			{-1, -1, 11, 9}, {10, -1, -1, 12}, {9, 11, -1, 13},
			{-1, 12, 14, -1}, {13, 15, -1, 17}, {-1, -1, 16, 14},
			{15, -1, -1, -1}, {19, 14, 18, -1}, {17, -1, -1, -1},
			{-1, -1, 17, -1}};
	/**
	 * Same shape as links; -1 where there is no exit.
	 */
	private final int[][] costs = { { -1, -1, 1, -1 }, { 1, 2, 1, -1 },
			{ 1, 1, -1, -1 }, { -1, 1, 1, 1 }, { 1, -1, -1, -1 },
			{ 1, -1, -1, 1 }, { -1, 1, 1, 2 }, { -1, 1, 1, 1 },
			{ -1, -1, -1, 1 }, { 1, 1, 1, -1 }, { -1, -1, 1, 1 },
			{ 1, -1, -1, 1 }, { 1, 1, -1, 1 }, { -1, 1, 1, -1 },
			{ 1, 1, -1, 2 }, { -1, -1, 1, 1 }, { 1, -1, -1, -1 },
			{ 1, 2, 1, -1 }, { 1, -1, -1, -1 }, { -1, -1, 1, -1 } };
	private int pathCost;
	private int[] path;
	private int pathDepth;
	private int nextNode = -1;

	public final void onEnter() {
        // Both sounds are loaded before play and released in onReset.
        AudioPlayer.preload(8, (byte) 0);
        AudioPlayer.preload(7, (byte) 0);
		// Heading 2 at node 0 faces node 1, its only exit.
		heading = 2;
		currentNode = 0;
		pathLength = -1;
		time = 0;
		showHint = false;
		updateTimeLabel();
		setState(0);
	}

	public final void onBeginPlay(int level) {
		Config3.playing = false;
		addToList(0);
		addToList(17);
		addToList(16);
        ElementRegistry.setSoftKeys(18, 12);
	}

	protected final void onCommand(int event, int key) {
		// Direction keys act only in state 2 while not active: -1 moves ahead (1), -4 right (2)
		// and -3 left (0).
		if (event == 0 && !active) {
			switch (key) {
			case -1:
				if (state == 2)
					moveTo(1);
				break;
			case -4:
				if (state == 2)
					moveTo(2);
				break;
			case -3:
				if (state == 2)
					moveTo(0);
				break;
			}
		} else if (event == 17) {
			if (state == 0) {
				setState(1);
				// Event 17 in state 0 starts the run with a forward move.
				moveTo(1);
				sendRowsA(pathLength);
			}
		} else if (event == 16) {
			// Event 16 is matched by its key: moveSlot returns to state 1, 60 leads to state 2, or
			// state 3 at node 19, and 69 deactivates.
			if (key == moveSlot) {
				setState(1);
				sendRowsA(pathLength);
			} else if (key == 60) {
				updateTimeLabel();
				if (currentNode == 19)
					setState(3);
				else
					setState(2);
			} else if (key == 69)
				deactivate();
		} else if (event == 39)
			setState(4);
	}

	private void updateTimeLabel() {
		// time / 100 and time % 100 joined by a dot, so 1250 gives 12 and 50.
		sendBytes(ByteArrays.concatBytes(ByteArrays.concatBytes(ByteArrays.toDecimalBytes(time / 100, 2), ByteArrays.charToBytes('.')),
				ByteArrays.toDecimalBytes(time % 100, 2)));
	}

	private void setState(int newState) {
		switch (state) {
		case 0:
			SlotManager.removeSlot((byte) 71);
            ElementRegistry.setSoftKeys(-1, 12);
			removeFromList(17);
			break;
		case 1:
			SlotManager.removeSlot((byte) 60);
			SlotManager.removeSlot((byte) 61);
			SlotManager.removeSlot((byte) 62);
			SlotManager.removeSlot((byte) 63);
			SlotManager.removeSlot((byte) 64);
			SlotManager.removeSlot((byte) 65);
			break;
		case 2:
			SlotManager.removeSlot(moveSlot);
			SlotManager.removeSlot(hintSlot);
			SlotManager.removeSlot((byte) 66);
			SlotManager.removeSlot((byte) 73);
			SlotManager.removeSlot((byte) 76);
			break;
		}
		switch (newState) {
		case 0:
			SlotManager.add((byte) 71);
			Config3.playing = false;
			break;
		case 1:
			Config3.playing = false;
			SlotManager.add((byte) 60);
			SlotManager.markPending((byte) 60);
			SlotManager.add((byte) 65, 0, 0);
            AudioPlayer.play(8, (byte) 0, 100, 1);
			break;
		case 2:
			Config3.playing = true;
			// At time 1000 the run ends: slot 68 shows, a 2000 ms timer posts event 39, which
			// leads to state 4, and listeners and sounds are released.
			if (time >= 1000) {
				Config3.playing = false;
				SlotManager.add((byte) 68);
				endTimer = Timer.schedule(2000, 39, false);
				Timer.resume(endTimer);
				onReset();
				break;
			}
			SlotManager.add((byte) 66, junctionType);
			if (hintSlot != -1)
				SlotManager.add(hintSlot, 0, 0);
			break;
		case 3:
			Config3.playing = false;
			SlotManager.add((byte) 69);
			break;
		case 4:
			deactivate();
			break;
		}
		// Assigned last because the first switch needs the old state to remove its slots.
		state = newState;
	}

	public final void start() {
		super.start();
		ElementRegistry.setSoftKeys(-1, -1);
		SlotManager.add((byte) 71);
		firstMove = true;
	}

	public final void stop() {
		super.stop();
		ElementRegistry.setSoftKeys(-1, 12);
		SlotManager.removeSlot((byte) 71);
	}

	// turns a link index into a direction relative to the current heading
	private static int relativeDirection(int i) {
        if (i == -1)
            return -1;
        // With heading 2, link 1 gives (1 - 2 + 5) % 4 = 0 (left), link 2 gives 1 (ahead), link 3
        // gives 2 (right) and link 0 gives 3 (behind).
        return (i - heading + 5) % 4;
	}

	protected final Rect computeBounds() {
		return null;
	}

	private void moveTo(int direction) {
		boolean turnAround = false;
		// direction is relative (0 left, 1 ahead, 2 right); heading 2 with direction 0 gives (0 +
		// 2 + 3) % 4 = 1, the inverse of relativeDirection.
		int newHeading = direction == -1 ? -1 : (direction + heading + 3) % 4;
		// Where there is no side exit, a left or right key turns back instead.
		if (junctionType == 0 && (direction == 0 || direction == 2))
			turnAround = true;
		if (turnAround)
			newHeading = (heading + 2) % 4;
		if (newHeading != -1 && (links[currentNode][newHeading] != -1 || turnAround)) {
			Config3.playing = false;
			// In state 2 a move shows its slot, plays sound 7 and grades any shown hint: slot 73
			// if the choice matched hintDirection, 76 if not.
			if (state == 2) {
				moveSlot = -1;
				switch (direction) {
				case 0:
					moveSlot = 70;
					break;
				case 1:
					moveSlot = 67;
					break;
				case 2:
					moveSlot = 77;
					break;
				}
				SlotManager.add(moveSlot);
				SlotManager.markPending(moveSlot);
                AudioPlayer.play(7, (byte) 0, 100, 1);
				if (hintSlot != -1 && SlotManager.containsId(hintSlot)) {
					SlotManager.removeSlot(hintSlot);
					if (direction == hintDirection)
						SlotManager.add((byte) 73, 0, 0);
					else
						SlotManager.add((byte) 76, 0, 0);
				}
			}
			heading = newHeading;
			previousNode = currentNode;
			currentNode = links[currentNode][heading];
			// The first move adds 100 and later ones 50, so 1000 is reached after the first move
			// plus 18 more.
			if (firstMove) {
				time += 100;
				firstMove = false;
			} else
				time += 50;
			// Resets the search state; path is sized to the node count since a route without
			// repeats cannot be longer.
			bestCost = -1;
			pathLength = -1;
			pathCost = 0;
			path = new int[links.length];
			for (int node = 0; node < links.length; node++)
				path[node] = -1;
			pathDepth = 0;
			nextNode = -1;
			this.findShortestPath(currentNode, 19);
			// nextNode is the first step of the cheapest route that does not start back at
			// previousNode.
			int next = nextNode;
			int nextDirection = -1;
			if (next != -1) {
				for (int link = 0; link <= 3; link++) {
					if (links[currentNode][link] == next) {
						nextDirection = link;
						break;
					}
				}
			}
			hintDirection = -1;
			// Only when a next step exists, the hint takes the first open exit that is neither
			// that step nor previousNode.
			if (relativeDirection(nextDirection) != -1) {
				for (int link = 0; link <= 3; link++) {
					if (links[currentNode][link] != -1
							&& links[currentNode][link] != next
							&& links[currentNode][link] != previousNode) {
						hintDirection = relativeDirection(link);
						break;
					}
				}
			}
			// showHint flips on each move and the hint slot is kept only while it is true, so
			// hints appear on alternate moves; a move with no hint sets it false, so the next one
			// with a hint shows it.
			showHint = !showHint;
			switch (hintDirection) {
			case 0:
				hintSlot = 74;
				break;
			case 1:
				hintSlot = 72;
				break;
			case 2:
				hintSlot = 75;
				break;
			default:
				hintSlot = -1;
				showHint = false;
				break;
			}
			if (!showHint && hintSlot != -1)
				hintSlot = -1;
			boolean left = false;
			boolean right = false;
			boolean ahead = false;
			// The junction shape counts only exits other than the way back.
			for (int link = 0; link <= 3; link++) {
				if (links[currentNode][link] != previousNode
						&& links[currentNode][link] != -1) {
					switch (relativeDirection(link)) {
					case 0:
						left = true;
						break;
					case 1:
						ahead = true;
						break;
					case 2:
						right = true;
						break;
					}
				}
			}
			junctionType = 0;
			if (left) {
				if (ahead)
					junctionType = 2;
				else if (right)
					junctionType = 4;
				else
					junctionType = 1;
			} else if (right) {
				if (ahead)
					junctionType = 5;
				else
					junctionType = 3;
			}
		}
	}

	/**
	 * 0 when either end is -1 or the nodes are not linked, otherwise the link weight from costs.
	 */
	private int linkCost(int from, int to) {
		if (from == -1 || to == -1)
			return 0;
		int link = -1;
		for (int i = 0; i <= 3; i++) {
			if (links[from][i] == to) {
				link = i;
				break;
			}
		}
		if (link == -1)
			return 0;
		return costs[from][link];
	}

	/**
	 * Depth-first search over every route without repeats: path[0..pathDepth-1] holds the nodes
	 * taken after currentNode and pathCost their weight sum, and both are undone after each
	 * recursion. At the target, pathLength keeps the cheapest cost of any route, while bestCost
	 * and nextNode keep only the cheapest route whose first step is not previousNode.
	 */
	private void findShortestPath(int node, int target) {
		if (target == node) {
			if (bestCost == -1 || pathCost < bestCost) {
				if (path[0] != previousNode) {
					bestCost = pathCost;
					nextNode = path[0];
				}
			}
			if (pathLength == -1 || pathCost < pathLength)
				pathLength = pathCost;
		} else {
			for (int link = 0; link <= 3; link++) {
				boolean visited = false;
				// Nodes already on the route, except the last one added, are skipped to avoid
				// cycles.
				for (int step = 0; step < pathDepth - 1; step++) {
					if (links[node][link] == path[step]) {
						visited = true;
						break;
					}
				}
				if (links[node][link] != -1 && !visited
						&& (links[node][link] != currentNode || pathDepth != 1)) {
					pathCost += linkCost(node, links[node][link]);
					path[pathDepth] = links[node][link];
					pathDepth++;
					this.findShortestPath(links[node][link], target);
					pathDepth--;
					pathCost -= linkCost(node, links[node][link]);
					path[pathDepth] = -1;
				}
			}
		}
	}

	public final void deactivate() {
		// Awards 500 per 50 time units left, with integer division: ending at 600 gives (1000 -
		// 600) / 50 * 500 = 4000.
		addEnergy((1000 - time) / 50 * 500);
		super.deactivate();
	}

	public final void paint(Graphics graphics) {
	}

    public final void onReset() {
        // Undoes the list registrations from onBeginPlay.
        removeFromList(0);
        removeFromList(17);
        removeFromList(16);
        AudioPlayer.unload(8);
        AudioPlayer.unload(7);
    }
}
