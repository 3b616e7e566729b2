package unnamed;

public class GameObject {
	/**
	 * One buffer shared by every object. Its contents are only valid until the next call that
	 * writes it.
	 */
	protected static final int[] scratchCoords = new int[10];
	public boolean active;
	private int kind;
	private int group;
	private short baseAnim;
	private int flags;
	private int stateFlags;
	private int action;
	private int offsetX;
	private int posX;
	private int posY;
	private int facing;
	private byte cellX;
	private byte cellY;
	private boolean alive;
	private short timer;
	private int frameTicks;
	private boolean dirty;
	private int drawX;
	private int drawY;
	private int selectedMask;
	private int pendingArg;
	private short animIndex;
	/**
	 * Slot 0 always exists (made in the constructor). Slot 1 is an overlay that ensurePath creates
	 * on demand.
	 */
	private AnimState[] paths = new AnimState[1];
	private short animId;
	private int offX;
	private int offY;
	private MapUnit targetA;
	private MapUnit targetB;

	public GameObject() {
		paths[0] = new AnimState();
		active = true;
	}

	public void init(int kind, int posX, int posY, int facing, int slot) {
		setPosition(posX, posY);
		setFacing(facing);
		this.kind = kind;
		this.group = slot;
		this.flags = GameProgress.routeState.getUnitFlags(kind);
		this.stateFlags = 0;
		this.baseAnim = (short) GameProgress.routeState.getUnitWidth(kind);
		this.offX = 0;
		this.offY = 0;
		this.targetA = null;
		this.targetB = null;
		// State 0x80 makes setAnimByIndex pass 20 instead of 16. setActionState clears it.
		addState(128);
		this.selectedMask = 0;
		int range = GameProgress.routeState.getUnitRange(kind);
		int neighbor = GameProgress.routeState.getUnitNeighbor(kind, 0);
		if (kind == 34) {
			range = 64;
		}
		// Range 77 with a neighbour picks a facing-dependent animation. Otherwise animIndex is -1,
		// so setFacing never re-picks the animation.
		if (range == 77 && neighbor != 0) {
			setAnimIndex(neighbor);
		} else {
			this.animIndex = -1;
			setAnimByIndex(range);
		}
		this.animId = -1;
		// Slot -1 has no score-table entry, so its flags read as 0.
		int scoreFlags = this.group == -1 ? 0 : GameProgress.scoreTable.lookupFlags(GameProgress.routeState.getLevel(), this.group);
		int initialAction = 0;
		if (kind == 7) {
			initialAction = 1;
		} else if (GameProgress.routeState.getUnitKind(kind) == 15) {
			// Score flags layout: the low 24 bits hold a stored value, bit 24 means attacking, bit
			// 25 means moving. refreshSprite writes the same layout back.
			initialAction = scoreFlags & 0xFFFFFF;
		}
		setAnimFor(initialAction);
		if ((scoreFlags & 0x1000000) != 0) {
			startAttack();
		}
		if ((scoreFlags & 0x2000000) != 0) {
			startMove();
		}
		if (hasFlag(0x6000000) && !hasState(0x300)) {
			this.timer = (short) (scoreFlags & 0xFFFFFF);
			this.frameTicks = 0;
			if (this.timer == 0) {
				// A stored timer of zero is replaced by a random start so objects do not all
				// trigger together.
				this.timer = (short) GameProgress.randomInRange(0, 100);
			}
		}
		if (getGroup() == 10) {
			// Type 10 spawns a companion object of kind 23 at the same place and facing.
			GameObject turret = GameScreen.createObject(23, this.posX, this.posY, this.facing, this.group);
			turret.setOffset(20);
		}
	}

	public final void release() {
		GameScreen.removeObject(this);
		this.targetA = null;
		this.targetB = null;
	}

	public final void setAlive(boolean b) {
		this.alive = b;
	}

	public final boolean isAlive() {
		return this.alive;
	}

	public final int getKind() {
		return this.kind;
	}

	/**
	 * Returns the unit kind from the route table, not the group field. getSlot returns that field.
	 */
	public final int getGroup() {
		return GameProgress.routeState.getUnitKind(this.kind);
	}

	public final int getSlot() {
		return this.group;
	}

	/**
	 * With flag 64, this fills label slot -10 from the first two score entries on this object's
	 * tile and returns -10. It returns 132 when no entry matches.
	 */
	public final int getNameId() {
		if (hasFlag(64)) {
			int first = -1;
			int second = -1;
			int tile = GameProgress.routeState.findTileIndex(this.kind);
			int count = GameProgress.scoreTable.getCount();
			for (int i = 0; i < count; i++) {
				if (GameProgress.scoreTable.getKindAt(i) == tile) {
					if (first == -1) {
						first = i;
					} else if (second == -1) {
						second = i;
					}
				}
			}
			if (first == -1 && second == -1) {
				return 132;
			}
			CompactText label;
			if (first == 0) {
				label = GameProgress.getTextBuffer();
			} else {
				label = GameController.getText(GameProgress.scoreTable.getIdAt(first));
			}
			if (second == -1) {
				GameController.composeWithText(-10, 133, label);
			} else {
				GameController.composePair(-10, 134, label, GameController.getText(GameProgress.scoreTable.getIdAt(second)));
			}
			return -10;
		}
		return this.baseAnim;
	}

	public final int getPosX() {
		return this.posX;
	}

	public final int getPosY() {
		return this.posY;
	}

	public final void setPosition(int x, int y) {
		this.dirty = true;
		this.posX = x;
		this.posY = y;
	}

	public final boolean hasFlag(int mask) {
		if ((this.flags & mask) != 0) {
			return true;
		}
		return false;
	}

	public final void setFlagVisible() {
		this.flags |= 0x1;
	}

	public final boolean hasState(int mask) {
		if ((this.stateFlags & mask) != 0) {
			return true;
		}
		return false;
	}

	public final void addState(int mask) {
		this.stateFlags |= mask;
	}

	public final void removeState(int mask) {
		this.stateFlags &= ~mask;
	}

	private void updateDrawPos() {
		// Draw coordinates are recomputed only after position, facing or offset change.
		if (this.dirty) {
			this.dirty = false;
			int row = GameProgress.routeState.toRow(this.posX, this.posY);
			this.drawX = row + this.offX;
			this.drawY = row + this.offY;
		}
	}

	public int getAttackRange() {
		if (hasFlag(0x10)) {
			return getNameId();
		}
		return 4;
	}

	public final void computeScreenPos(int[] outBuf) {
		int sx = 0;
		int sy = 0;
		AnimState path = getPath(0);
		int pathAnim = path.animId;
		int pathFrame = path.frame;
		if (pathAnim != -1) {
			// Attach-point offsets are in pixels and get shifted into 16.16 below. Example: sx 3
			// adds 196608.
			if (AnimData.findAttachPoint(outBuf, pathAnim, pathFrame, 0)) {
				sx = outBuf[0];
				sy = outBuf[1];
			} else if (hasFlag(0x4000) && !GameScreen.isCombat()) {
				sy -= 10;
			}
		}
		// positions are 16.16 fixed point
		outBuf[0] = GameProgress.routeState.toScreenX(this.posX, this.posY) + (sx << 16);
		outBuf[1] = GameProgress.routeState.toScreenY(this.posX, this.posY) + (sy << 16);
	}

	public final void computeCellPos(int[] outBuf, int pathIndex) {
		int cellX = RouteMap.fixedToCell(this.posX);
		int cellY = RouteMap.fixedToCellY(this.posY);
		int fx = GameProgress.routeState.getTileFrame(this.kind, pathIndex, this.facing);
		int fy = GameProgress.routeState.getTileFrameAlt(this.kind, pathIndex, this.facing);
		cellX += fx;
		cellY += fy;
		outBuf[0] = RouteMap.cellToFixed(cellX);
		outBuf[1] = RouteMap.cellToFixedOffset(cellY);
	}

	/**
	 * Returns the path whose cell is nearest to the target by Manhattan distance, or -1 if none
	 * qualifies. Ties keep the lower index. With requireFree, reserved paths are skipped, and so
	 * are cells holding a turret other than excludeTower, unless flag 0x200000 is set.
	 */
	public final int findNearestPath(int targetX, int targetY, boolean requireFree, MapUnit excludeTower) {
		int[] coords = GameObject.scratchCoords;
		int baseCount = GameProgress.routeState.getTileBase(this.kind);
		if (baseCount > 0) {
			int bestIdx = -1;
			int bestDist = Integer.MAX_VALUE;
			for (int i = 0; i < baseCount; i++) {
				if (!requireFree || (this.selectedMask & 1 << i) == 0) {
					computeCellPos(coords, i);
					int px = coords[0];
					int py = coords[1];
					if (GameProgress.routeState.isCellVisible(px, py)) {
						if (requireFree && !hasFlag(0x200000)) {
							int cx = RouteMap.fixedToCell(px);
							int cy = RouteMap.fixedToCellY(py);
							boolean occupied = false;
							MapUnit[] turrets = GameScreen.getTurrets();
							int count = turrets.length;
							for (int j = 0; j < count && !occupied; j++) {
								GameObject other;
								if ((other = turrets[j]) != null && !other.equals(excludeTower)) {
									int ox = RouteMap.fixedToCell(other.posX);
									int oy = RouteMap.fixedToCellY(other.posY);
									if (ox == cx && oy == cy) {
										occupied = true;
									}
								}
							}
							if (occupied) {
								continue;
							}
						}
						int dist = Math.abs(targetX - px) + Math.abs(targetY - py);
						if (dist < bestDist) {
							bestDist = dist;
							bestIdx = i;
						}
					}
				}
			}
			return bestIdx;
		}
		return -1;
	}

	/**
	 * Flag 0x200000 allows unlimited use, and 0x400000 gives one bit per path. Otherwise one
	 * reservation takes every bit (-1). Returns false if the path is already taken.
	 */
	public final boolean reservePath(int pathIndex) {
		if (hasFlag(0x200000)) {
			return true;
		}
		if (hasFlag(0x400000)) {
			if ((this.selectedMask & 1 << pathIndex) == 0) {
				this.selectedMask |= 1 << pathIndex;
				return true;
			}
		} else if (this.selectedMask == 0) {
			this.selectedMask = -1;
			return true;
		}
		return false;
	}

	public final void releasePath(int slot) {
		if (hasFlag(0x400000)) {
			this.selectedMask &= ~(1 << slot);
			return;
		}
		this.selectedMask = 0;
	}

	public final boolean hasFreePath() {
		if (hasFlag(0x200000)) {
			return true;
		}
		if (this.selectedMask == 0) {
			return true;
		}
		return false;
	}

	public final boolean canReservePath() {
		if (hasFreePath()) {
			return true;
		}
		int baseCount = GameProgress.routeState.getTileBase(this.kind);
		// Example: with 3 bases the full mask is 7, so a mask of 5 still leaves a path free.
		if ((this.selectedMask & (1 << baseCount) - 1) < (1 << baseCount) - 1) {
			return true;
		}
		return false;
	}

	private void refreshSprite() {
		if (this.group == -1) {
			return;
		}
		int value = 0;
		if (getGroup() == 15) {
			value = this.action;
		}
		if (hasFlag(0x2000000) && hasState(0x100)) {
			value |= 0x1000000;
		}
		if (hasFlag(0x4000000) && hasState(0x200)) {
			value |= 0x2000000;
		}
		// The timer is stored only on level 0, matching accumulateTimer, which only counts there.
		if (GameProgress.routeState.getLevel() == 0 && hasFlag(0x6000000)) {
			value |= this.timer;
		}
		if (hasState(0x8000)) {
			value |= 0x8000000;
		}
		if (hasState(0x4000)) {
			value |= 0x4000000;
		}
		GameProgress.scoreTable.setFlags(GameProgress.routeState.getLevel(), this.group, value);
	}

	public boolean canMove() {
		if (getGroup() == 15) {
			if (!isPathBusy() && !hasSecondPath() && this.action != 1) {
				return true;
			}
			return false;
		}
		if (this.action == 0) {
			return true;
		}
		return false;
	}

	public final boolean isIdle() {
		if (getGroup() == 15 && (isPathBusy() || hasSecondPath())) {
			return false;
		}
		if (this.action == 1) {
			return true;
		}
		return false;
	}

	private void setAnimFor(int newAction) {
		int unitType = getGroup();
		if (unitType == 2) {
			int anim;
			int state;
			switch (newAction) {
			case 1:
				anim = 49;
				state = 1;
				break;
			default:
				anim = -1;
				state = 0;
				break;
			}
			this.animId = (short) anim;
			setAnimState(state);
		} else if (unitType == 10) {
			this.action = newAction;
			int state = -1;
			int offset = 0;
			switch (newAction) {
			case 0:
				state = 0;
				offset = 0;
				removeState(0x40);
				break;
			case 1:
				state = 1;
				offset = -15;
				addState(0x40);
				break;
			default:
				break;
			}
			setAnimState(state);
			updateCellBounds(!hasState(0x40));
			setOffset(offset);
		} else if (unitType == 16) {
			this.action = newAction;
			int anim;
			int state;
			switch (newAction) {
			case 1:
				anim = 47;
				state = 1;
				break;
			default:
				anim = -1;
				state = 0;
				break;
			}
			this.animId = (short) anim;
			setAnimState(state);
		} else if (unitType == 18) {
			this.action = newAction;
			int anim;
			int state;
			switch (newAction) {
			case 1:
				anim = 47;
				state = 1;
				break;
			default:
				anim = -1;
				state = 0;
				break;
			}
			this.animId = (short) anim;
			setAnimState(state);
		}
		// Every type ends with action set. offsetX restarts as the time elapsed in this action.
		this.action = newAction;
		this.offsetX = 0;
	}

	public void tick(int frameDelta) {
		this.offsetX += frameDelta;
		// Every 4000 ticks adds 1 to the timer, and the remainder is kept. Example: 25 per frame
		// steps the timer once every 161 frames.
		if (hasFlag(0x6000000) && !hasState(0x300)) {
			this.frameTicks += frameDelta;
			if (this.frameTicks > 4000) {
				this.frameTicks -= 4000;
				accumulateTimer(1);
			}
		}
		// State 0x1 comes from animations 40 and 41 and swaps in the screen's own frame delta.
		if (hasState(0x1)) {
			frameDelta = GameScreen.getFrameDelta();
		}
		int currentKind = this.kind;
		moveBy(frameDelta);
		// Kind 5 is removed when its base animation ends, and kind 6 after 1500 ticks.
		if (currentKind == 5) {
			if (!isPathBusy()) {
				release();
				return;
			}
		} else if (currentKind == 6 && this.offsetX > 1500) {
			release();
		}
	}

	protected final void moveBy(int animStep) {
		if (hasState(0x1000)) {
			// 0xC000 is 0.75 in 16.16, so a step of 20 becomes 15.
			animStep = GameController.mul(animStep << 16, 0xC000) >> 16;
		}
		// Both paths are advanced every time, even if the first one reports a change.
		boolean anyAnim = hasAnim(animStep, 0);
		if (hasAnim(animStep, 1)) {
			anyAnim = true;
		}
		if (this.animId != -1 && anyAnim) {
			int[] coords = GameObject.scratchCoords;
			AnimState path = getPath(0);
			AnimState path1 = getPath(1);
			int firstPoint = 1;
			AnimState source = path;
			int shiftX = 0;
			int shiftY = 0;
			// With the overlay running, markers come from all of its attach points, shifted by the
			// base path's point 1. Otherwise they come from the base path's points from 1 on,
			// skipping point 0.
			if (path1 != null && path1.isAnimating()) {
				source = path1;
				firstPoint = 0;
				if (path.getAttachPoint(coords, 1)) {
					shiftX = coords[0];
					shiftY = coords[1];
				} else if (hasState(0x400)) {
					shiftY = -19;
				}
			}
			int attachCount;
			if ((attachCount = AnimData.countAttachPoints(source.animId, source.frame)) > firstPoint) {
				for (int i = firstPoint; i < attachCount; i++) {
					int screenX = GameProgress.routeState.toScreenX(this.posX, this.posY);
					int screenY = GameProgress.routeState.toScreenY(this.posX, this.posY);
					source.getAttachPoint(coords, i);
					int px = screenX + (coords[0] + shiftX << 16);
					int py = screenY + (coords[1] + shiftY << 16);
					int isoX = GameProgress.routeState.toIsoX(px, py);
					int isoY = GameProgress.routeState.toIsoY(px, py);
					// Depth follows the marker's height above the object. Flag 0x40000 adds 2.
					int depth = -(coords[1] + shiftY);
					if (hasFlag(0x40000)) {
						depth += 2;
					}
					GameScreen.spawnMarker(isoX, isoY, this.animId, depth);
				}
			}
		}
	}

	private boolean hasAnim(int delta, int animType) {
		AnimState path = getPath(animType);
		if (path != null) {
			return path.advance(delta);
		}
		return false;
	}

	/**
	 * Always returns false.
	 */
	public boolean onAction(int event, MapUnit t1) {
		if (this.kind == 7) {
			if (event == 110) {
				if (this.group != -1) {
					GameProgress.routeState.clearCell(this.group);
				}
				release();
			}
		} else if (getGroup() == 10) {
			if (event != 111 && event != 114) {
				if (event == 112) {
					if (!GameScreen.hasObjectAt(0, this.posX, this.posY)) {
						setAnimFor(0);
					}
				} else if (event == 113 && ((GameObject) t1).group == 0) {
					GameScreen.dispatchToTurrets(22, t1, this);
				}
			} else {
				setAnimFor(1);
				if (((GameObject) t1).group == 0 && !GameProgress.scoreTable.isSet(0, 1)) {
					GameScreen.dispatchToTurrets(21, t1, this);
				}
			}
		} else if (getGroup() == 21) {
			if (event == 98) {
				removeState(0x4000);
				addState(0x8000);
				refreshSprite();
			} else if (event == 97) {
				addState(0x4000);
				removeState(0x8000);
				refreshSprite();
			}
		}
		return false;
	}

	private void startAttack() {
		addState(0x100);
		switch (getGroup()) {
		case 14:
		case 21:
			stopWait();
			break;
		default:
			break;
		}
		refreshSprite();
		queueAnim(37);
		GameScreen.setActionType((byte) 9);
	}

	public final void endAttack() {
		removeState(0x100);
		refreshSprite();
		clearPathAnim();
	}

	private void startMove() {
		addState(0x200);
		refreshSprite();
		queueAnim(46);
		GameScreen.setActionType((byte) 10);
	}

	public final void endMove() {
		removeState(0x200);
		refreshSprite();
		clearPathAnim();
	}

	private void accumulateTimer(int amount) {
		if (GameProgress.routeState.getLevel() != 0) {
			return;
		}
		this.timer += amount;
		// The timer wraps at 300 and starts an attack or a move, depending on flag 0x2000000.
		if (this.timer > 300) {
			this.timer = 0;
			if (hasFlag(0x2000000)) {
				startAttack();
			} else {
				startMove();
			}
		}
		refreshSprite();
	}

	public final void startWait() {
		int unitType;
		if ((unitType = getGroup()) == 14 || unitType == 21) {
			setAnimState(1);
		}
		// Adds 0x8000 only when neither 0x4000 nor 0x8000 is already set.
		if (unitType == 21 && !hasState(0xC000)) {
			addState(0x8000);
		}
		addState(0x40);
		accumulateTimer(15);
	}

	public final void stopWait() {
		int unitType;
		if ((unitType = getGroup()) == 14 || unitType == 21) {
			setAnimState(0);
		}
		removeState(0x40);
		accumulateTimer(15);
	}

	public final void setActionState(int anim, int offset) {
		removeState(0x80);
		setAnimByIndex(anim);
		if (anim == 40 || anim == 41) {
			addState(0x1);
		}
		setOffset(offset);
	}

	public final void setTargetIndex(int value) {
		this.pendingArg = value;
		setAnimByIndex(77);
		setOffset(30);
	}

	public final void selectMode() {
		setAnimFor(1);
	}

	public final void deselectMode() {
		setAnimFor(0);
	}

	public final int findRivalDistance() {
		GameObject[] objects = GameScreen.getObjects();
		GameObject target = null;
		for (int i = 0; i < objects.length; i++) {
			GameObject other;
			if ((other = objects[i]) != null && !other.equals(this) && other.getGroup() == 4) {
				target = other;
				break;
			}
		}
		if (target != null) {
			if (this.group < target.group) {
				// Returns 512 if this slot is below the first type-4 object's slot, or if no such
				// object exists, and 1024 otherwise.
				return 512;
			}
			return 1024;
		}
		return 512;
	}

	public final boolean isBlocked() {
		int cx = RouteMap.fixedToCell(this.posX);
		int cy = RouteMap.fixedToCellY(this.posY);
		if (!GameProgress.routeState.isLineClear(cx, cy, 1, 1, this.facing)) {
			return true;
		}
		return false;
	}

	public final void setWaitingSelect() {
		setAnimState(1);
	}

	public final void stopAndRest() {
		setAnimState(0);
		accumulateTimer(15);
	}

	public final void setRunning() {
		setAnimState(1);
	}

	public final void setIdleAction() {
		setAnimState(0);
	}

	public final void chooseAttackAnim() {
		if (this.kind == 41) {
			setAnimState(GameProgress.randomInRange(1, 3));
			return;
		}
		setAnimState(1);
	}

	public final void setGuardAction() {
		setAnimState(0);
	}

	public final void selectOnTap() {
		setAnimFor(1);
	}

	public final void stopAtCell() {
		accumulateTimer(15);
		setAnimFor(0);
	}

	public final void selectTarget() {
		setAnimFor(1);
	}

	public final void clearTarget() {
		setAnimFor(0);
	}

	public final AnimState getPath(int index) {
		if (index < this.paths.length) {
			return this.paths[index];
		}
		return null;
	}

	/**
	 * Grows the array to pathIndex + 1. A newly made slot starts stopped.
	 */
	protected final AnimState ensurePath(int pathIndex) {
		if (pathIndex >= this.paths.length) {
			AnimState[] grown = new AnimState[pathIndex + 1];
			System.arraycopy(this.paths, 0, grown, 0, this.paths.length);
			this.paths = grown;
		}
		if (this.paths[pathIndex] == null) {
			AnimState path = new AnimState();
			this.paths[pathIndex] = path;
			path.stop();
		}
		return this.paths[pathIndex];
	}

	protected final void queueAnim(int animId) {
		ensurePath(1).setAnimation(animId, 20);
	}

	protected final void clearPathAnim() {
		AnimState path = getPath(1);
		if (path != null) {
			path.stop();
		}
	}

	public final void setAnimId(int animId) {
		this.animId = (short) animId;
	}

	public final int getDrawX() {
		updateDrawPos();
		return this.drawX;
	}

	public final int getDrawY() {
		updateDrawPos();
		return this.drawY;
	}

	private void setOffset(int offset) {
		this.offX = offset;
		this.offY = offset;
		this.dirty = true;
	}

	/**
	 * Holds at most two targets. Once both are set, further targets are dropped.
	 */
	public final void setTargetA(MapUnit target) {
		if (this.targetA == null) {
			this.targetA = target;
			return;
		}
		if (this.targetB == null) {
			this.targetB = target;
		}
	}

	public final void clearTargetIfEquals(MapUnit target) {
		if (this.targetA != null && this.targetA.equals(target)) {
			this.targetA = null;
		}
		if (this.targetB != null && this.targetB.equals(target)) {
			this.targetB = null;
		}
	}

	public void render() {
		int[] outBuf = GameObject.scratchCoords;
		int centerX = GameProgress.routeState.getCenterX();
		int centerY = GameProgress.routeState.getCenterY();
		int ox = centerX + GameProgress.routeState.toColumn(this.posX, this.posY);
		int oy = centerY + GameProgress.routeState.toRow(this.posX, this.posY);
		if (this.kind == 6) {
			// floating number rising over time
			int rise = -40 + GameController.mul(GameController.smoothStep(0, 1500, this.offsetX), -30);
			CompactText buf = GameController.nextScratch();
			GameController.appendAmount(this.pendingArg);
			GameController.drawText(buf, 0, ox, oy + rise, 17);
			return;
		}
		AnimState path = getPath(0);
		path.draw(ox, oy);
		int sx = ox;
		int sy = oy;
		AnimState overlay;
		if ((overlay = getPath(1)) != null && overlay.isAnimating()) {
			if (path.getAttachPoint(outBuf, 1)) {
				sx = ox + outBuf[0];
				sy = oy + outBuf[1];
			} else if (path.getAttachPoint(outBuf, 0)) {
				sx = ox + outBuf[0];
				sy = oy + outBuf[1];
			}
			// The overlay sits at the base path's attach point 1, else point 0, else the object's
			// origin.
			overlay.draw(sx, sy);
		}
		if (hasFlag(0x1000000)) {
			if (this.targetA != null) {
				this.targetA.drawOverlay();
			}
			if (this.targetB != null) {
				this.targetB.drawOverlay();
			}
			int neighbor = GameProgress.routeState.getUnitNeighbor(this.kind, 1);
			AnimData.drawFrame(GameProgress.routeState.getSlot(neighbor, this.facing), 0, ox, oy);
		}
	}

	public final void updateCellBounds(boolean highlight) {
		int cx = RouteMap.fixedToCell(this.posX);
		int cy = RouteMap.fixedToCellY(this.posY);
		int width = GameProgress.routeState.getUnitAttack(this.kind);
		int height = GameProgress.routeState.getUnitDefense(this.kind);
		// Facings 1 and 3 swap the footprint's width and height.
		if (this.facing == 1 || this.facing == 3) {
			int swap = width;
			width = height;
			height = swap;
		}
		int value;
		int mask;
		if (highlight) {
			if (getGroup() == 10) {
				value = 255;
				mask = 32;
			} else {
				value = 255;
				mask = 128;
			}
		} else {
			value = -161;
			mask = 0;
		}
		// The footprint ends at the object's cell. Example: width 2 at cx 5 covers cells 4 and 5.
		GameProgress.routeState.fillCellFlags(cx - width + 1, cy - height + 1, width, height, value, mask);
		this.cellX = (byte) width;
		this.cellY = (byte) height;
		int currentKind = this.kind;
		if (hasFlag(0x800000)) {
			setOffset(-16);
		} else if (hasFlag(0x8)) {
			setOffset(0);
		} else if (getGroup() == 12) {
			setOffset(-3);
		} else if (currentKind == 17) {
			this.offX = width * -4 + 2;
			this.offY = (height - 1) * -4 + 2;
		} else if (currentKind == 30) {
			setOffset(-9);
		} else if (currentKind == 21) {
			this.offX = width * -4 + 2;
			this.offY = height * -4 + 2;
		} else if (width != 0 && height != 0) {
			// Offsets pull the sprite back 4 per cell plus 2. Example: width 3 gives -10.
			this.offX = width * -4 + 2;
			this.offY = height * -4 + 2;
		}
		this.dirty = true;
	}

	public final int getFacing() {
		return this.facing;
	}

	public final void setFacing(int facing) {
		if (this.facing != facing) {
			this.dirty = true;
			this.facing = facing;
			if (this.animIndex != -1) {
				setAnimIndex(this.animIndex);
			}
		}
	}

	public final void faceTowards(int dx, int dy) {
		// Equal magnitudes resolve to a vertical facing (1 or 3).
		if (Math.abs(dx) > Math.abs(dy)) {
			if (dx < 0) {
				setFacing(2);
				return;
			}
			setFacing(0);
			return;
		}
		if (dy < 0) {
			setFacing(3);
			return;
		}
		setFacing(1);
	}

	public final void alignTo(GameObject targetObj) {
		int halfWidth = Math.max(targetObj.cellX - 1, 0);
		int halfHeight = Math.max(targetObj.cellY - 1, 0);
		// Shifts by 2 per extra cell in 16.16. Example: cellX 3 moves the aim point back 4 << 16.
		int shiftX = halfWidth << 17;
		int shiftY = halfHeight << 17;
		int tx = targetObj.posX - shiftX;
		int ty = targetObj.posY - shiftY;
		faceTowards(tx - this.posX, ty - this.posY);
	}

	public final void setAnimByIndex(int index) {
		if (hasState(0x80)) {
			getPath(0).setAnimation(index, 20);
			return;
		}
		getPath(0).setAnimation(index, 16);
	}

	public final boolean isPathBusy() {
		// Safe to index because the constructor always fills slot 0.
		return this.paths[0].isAnimating();
	}

	private boolean hasSecondPath() {
		AnimState path = getPath(1);
		if (path != null && path.isAnimating()) {
			return true;
		}
		return false;
	}

	public final void setAnimIndex(int index) {
		this.animIndex = (short) index;
		setAnimByIndex(GameProgress.routeState.getSlot(index, this.facing));
	}

	private void setAnimState(int state) {
		setAnimIndex(GameProgress.routeState.getUnitNeighbor(this.kind, state));
	}

	public String toString() {
		return "";
	}

}
