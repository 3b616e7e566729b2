/*
 * A placed map object whose per-kind data (flags, group, name, animations, footprint, use cells)
 * is read from GameProgress.routeState tables. When its slot is not -1, its attack, move, timer
 * and toggle state is saved per level in GameProgress.scoreTable. init restores that saved state;
 * tick then advances action time, a 4-second timer and two animation slots (base 0, overlay 1),
 * and spawns marker effects at attach points when a frame changes. Characters pick and reserve use
 * cells through findNearestUseCell, reserveUseCell and releaseUseCell. Positions are 16.16 fixed
 * point, and the sort depth is cached and recomputed only after position, facing or depth offset
 * sets the dirty flag.
 */
package unnamed;

public class GameObject {
	/**
	 * One buffer shared by all objects; findNearestUseCell, animate and render overwrite it, so
	 * values must be read before the next call that fills it.
	 */
	protected static final int[] scratchCoords = new int[10];
	public boolean active;
	private int kind;
	/**
	 * Index into the per-level saved states; -1 means nothing is saved and init reads zero flags.
	 */
	private int slot;
	private short nameId;
	/**
	 * Per-kind flag bits from the route table; the runtime bits live in stateFlags.
	 */
	private int flags;
	/**
	 * Runtime bits seen here: 0x1 uses the screen frame delta, 0x40 waiting or open, 0x80
	 * animation speed 20, 0x100 attacking, 0x200 moving, 0x1000 slowed animation, 0x4000 and
	 * 0x8000 the saved toggle pair.
	 */
	private int stateFlags;
	private int action;
	/**
	 * Milliseconds since setAnimFor last changed the action.
	 */
	private int actionTime;
	private int posX;
	private int posY;
	private int facing;
	private byte footprintWidth;
	private byte footprintHeight;
	private boolean visible;
	/**
	 * Counts 4-second steps plus bonuses; above 300 it resets and triggers an attack or a move.
	 */
	private short timer;
	private int frameTicks;
	private boolean dirty;
	private int sortDepthX;
	private int sortDepthY;
	/**
	 * One bit per use cell with flag 0x400000; otherwise 0 for free or -1 for fully taken.
	 */
	private int reservedMask;
	private int amount;
	/**
	 * Last table index given to setAnimIndex, or -1 when the animation was set directly, so
	 * setFacing knows whether to resolve it again.
	 */
	private short animIndex;
	/**
	 * Slot 0 always exists (made in the constructor). Slot 1 is an overlay that ensureAnim creates
	 * on demand.
	 */
	private AnimState[] anims = new AnimState[1];
	/**
	 * Animation spawned at attach points whenever a frame changes, or -1 for none.
	 */
	private short markerAnim;
	private int depthOffsetX;
	private int depthOffsetY;
	/**
	 * At most two users are held; addUser ignores a third.
	 */
	private MapUnit firstUser;
	private MapUnit secondUser;

	public GameObject() {
		anims[0] = new AnimState();
		active = true;
	}

	public void init(int kind, int posX, int posY, int facing, int slot) {
		// On a reused object, setFacing here may re-resolve the old animIndex before it is reset
		// below.
		setPosition(posX, posY);
		setFacing(facing);
		this.kind = kind;
		this.slot = slot;
		this.flags = GameProgress.routeState.getKindFlags(kind);
		this.stateFlags = 0;
		this.nameId = (short) GameProgress.routeState.getKindNameId(kind);
		this.depthOffsetX = 0;
		this.depthOffsetY = 0;
		this.firstUser = null;
		this.secondUser = null;
		// State 0x80 makes setAnimByIndex pass 20 instead of 16. startMarker clears it.
		addState(128);
		this.reservedMask = 0;
		int initialAnim = GameProgress.routeState.getInitialAnim(kind);
		int animSlot = GameProgress.routeState.getAnimSlot(kind, 0);
		if (kind == 34) {
			initialAnim = 64;
		}
		// Animation 77 with a table slot resolves through the facing table; otherwise it is set
		// directly, and animIndex -1 stops facing changes from replacing it.
		if (initialAnim == 77 && animSlot != 0) {
			setAnimIndex(animSlot);
		} else {
			this.animIndex = -1;
			setAnimByIndex(initialAnim);
		}
		this.markerAnim = -1;
		int scoreFlags = this.slot == -1 ? 0 : GameProgress.scoreTable.getObjectState(GameProgress.routeState.getLevel(), this.slot);
		int initialAction = 0;
		if (kind == 7) {
			initialAction = 1;
		} else if (GameProgress.routeState.getKindGroup(kind) == 15) {
			// Score flags layout: the low 24 bits hold a stored value, bit 24 means attacking, bit
			// 25 means moving. storeState writes the same layout back.
			initialAction = scoreFlags & 0xFFFFFF;
		}
		setAnimFor(initialAction);
		if ((scoreFlags & 0x1000000) != 0) {
			startAttack();
		}
		if ((scoreFlags & 0x2000000) != 0) {
			startMove();
		}
		// Counting objects that are neither attacking nor moving resume their timer from the low
		// 24 bits; a stored 0 starts from randomInRange(0, 100).
		if (hasFlag(0x6000000) && !hasState(0x300)) {
			this.timer = (short) (scoreFlags & 0xFFFFFF);
			this.frameTicks = 0;
			if (this.timer == 0) {
				this.timer = (short) GameProgress.randomInRange(0, 100);
			}
		}
		if (getGroup() == 10) {
			// Group 10 objects spawn a kind 23 companion at the same spot and facing, drawn with
			// depth offset 20.
			GameObject companion = GameScreen.createObject(23, this.posX, this.posY, this.facing, this.slot);
			companion.setDepthOffset(20);
		}
	}

	public final void release() {
		GameScreen.removeObject(this);
		this.firstUser = null;
		this.secondUser = null;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final boolean isVisible() {
		return this.visible;
	}

	public final int getKind() {
		return this.kind;
	}

	/**
	 * Returns the kind's group from the route table, not the slot field. getSlot returns that field.
	 */
	public final int getGroup() {
		return GameProgress.routeState.getKindGroup(this.kind);
	}

	public final int getSlot() {
		return this.slot;
	}

	/**
	 * With flag 64, finds the first two characters whose home level equals this kind's marker
	 * level. With none it returns text 132. Otherwise it composes text 133 (one name) or 134 (two
	 * names) into text id -10 and returns -10. Character 0's name comes from the text buffer.
	 */
	public final int getNameId() {
		if (hasFlag(64)) {
			int firstResident = -1;
			int secondResident = -1;
			int lot = GameProgress.routeState.findMarkerLevel(this.kind);
			int count = GameProgress.scoreTable.getCharacterCount();
			for (int i = 0; i < count; i++) {
				if (GameProgress.scoreTable.getHomeLevel(i) == lot) {
					if (firstResident == -1) {
						firstResident = i;
					} else if (secondResident == -1) {
						secondResident = i;
					}
				}
			}
			if (firstResident == -1 && secondResident == -1) {
				return 132;
			}
			CompactText label;
			if (firstResident == 0) {
				label = GameProgress.getTextBuffer();
			} else {
				label = GameController.getText(GameProgress.scoreTable.getNameId(firstResident));
			}
			if (secondResident == -1) {
				GameController.composeWithText(-10, 133, label);
			} else {
				GameController.composePair(-10, 134, label, GameController.getText(GameProgress.scoreTable.getNameId(secondResident)));
			}
			return -10;
		}
		return this.nameId;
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

	/**
	 * Sets bit 0x1 of the kind flags, not the visible field.
	 */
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

	/**
	 * Both sort depths share the same row and differ only by their offsets.
	 */
	private void updateSortDepth() {
		if (this.dirty) {
			this.dirty = false;
			int row = GameProgress.routeState.toRow(this.posX, this.posY);
			this.sortDepthX = row + this.depthOffsetX;
			this.sortDepthY = row + this.depthOffsetY;
		}
	}

	/**
	 * Flag 0x10 shows the object's name; every other object shows text 4.
	 */
	public int getCursorLabel() {
		if (hasFlag(0x10)) {
			return getNameId();
		}
		return 4;
	}

	/**
	 * Offsets come from attach point 0 of the current base frame. If that frame has no such point,
	 * a flag 0x4000 object off the world map is lifted 10 pixels instead. The pixel offsets are
	 * shifted into 16.16 before being added.
	 */
	public final void computeScreenPos(int[] outBuf) {
		int sx = 0;
		int sy = 0;
		AnimState anim = getAnim(0);
		int baseAnimId = anim.animId;
		int baseFrame = anim.frame;
		if (baseAnimId != -1) {
			if (AnimData.findAttachPoint(outBuf, baseAnimId, baseFrame, 0)) {
				sx = outBuf[0];
				sy = outBuf[1];
			} else if (hasFlag(0x4000) && !GameScreen.isWorldMap()) {
				sy -= 10;
			}
		}
		// positions are 16.16 fixed point
		outBuf[0] = GameProgress.routeState.toScreenX(this.posX, this.posY) + (sx << 16);
		outBuf[1] = GameProgress.routeState.toScreenY(this.posX, this.posY) + (sy << 16);
	}

	/**
	 * The kind's per-facing offset for the cell is added in cell units, and the result is
	 * converted back to fixed point.
	 */
	public final void computeUseCell(int[] outBuf, int cell) {
		int cellX = RouteMap.fixedToCell(this.posX);
		int cellY = RouteMap.fixedToCellY(this.posY);
		int fx = GameProgress.routeState.getUseCellX(this.kind, cell, this.facing);
		int fy = GameProgress.routeState.getUseCellY(this.kind, cell, this.facing);
		cellX += fx;
		cellY += fy;
		outBuf[0] = RouteMap.cellToFixed(cellX);
		outBuf[1] = RouteMap.cellToFixedY(cellY);
	}

	/**
	 * Returns the use cell nearest to the target by Manhattan distance, or -1 if none
	 * qualifies. Ties keep the lower index. With requireFree, reserved use cells are skipped, and so
	 * are cells holding a character other than exclude, unless flag 0x200000 is set.
	 */
	public final int findNearestUseCell(int targetX, int targetY, boolean requireFree, MapUnit exclude) {
		int[] coords = GameObject.scratchCoords;
		int cellCount = GameProgress.routeState.getUseCellCount(this.kind);
		if (cellCount > 0) {
			int bestIdx = -1;
			int bestDist = Integer.MAX_VALUE;
			for (int i = 0; i < cellCount; i++) {
				// Under a whole-object reservation the mask is -1, so with requireFree every cell
				// is skipped and the result is -1.
				if (!requireFree || (this.reservedMask & 1 << i) == 0) {
					computeUseCell(coords, i);
					int px = coords[0];
					int py = coords[1];
					if (GameProgress.routeState.isWalkable(px, py)) {
						if (requireFree && !hasFlag(0x200000)) {
							int cx = RouteMap.fixedToCell(px);
							int cy = RouteMap.fixedToCellY(py);
							boolean occupied = false;
							MapUnit[] characters = GameScreen.getCharacters();
							int count = characters.length;
							for (int j = 0; j < count && !occupied; j++) {
								GameObject other;
								if ((other = characters[j]) != null && !other.equals(exclude)) {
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
						// Distance is measured in fixed-point units. For example, target (0,0) and
						// a cell at (2<<16, 1<<16) give 3<<16.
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
	 * Flag 0x200000 allows unlimited use, and 0x400000 gives one bit per use cell. Otherwise one
	 * reservation takes every bit (-1). Returns false if the use cell is already taken.
	 */
	public final boolean reserveUseCell(int cell) {
		if (hasFlag(0x200000)) {
			return true;
		}
		if (hasFlag(0x400000)) {
			if ((this.reservedMask & 1 << cell) == 0) {
				this.reservedMask |= 1 << cell;
				return true;
			}
		} else if (this.reservedMask == 0) {
			this.reservedMask = -1;
			return true;
		}
		return false;
	}

	/**
	 * Without flag 0x400000 the whole reservation is cleared, whatever cell is passed.
	 */
	public final void releaseUseCell(int cell) {
		if (hasFlag(0x400000)) {
			this.reservedMask &= ~(1 << cell);
			return;
		}
		this.reservedMask = 0;
	}

	public final boolean isUnreserved() {
		if (hasFlag(0x200000)) {
			return true;
		}
		if (this.reservedMask == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Under a whole-object reservation the mask is -1, which equals the full mask, so the method
	 * returns false.
	 */
	public final boolean hasFreeUseCell() {
		if (isUnreserved()) {
			return true;
		}
		int cellCount = GameProgress.routeState.getUseCellCount(this.kind);
		// Example: with 3 use cells the full mask is 7, so a mask of 5 still leaves one free.
		if ((this.reservedMask & (1 << cellCount) - 1) < (1 << cellCount) - 1) {
			return true;
		}
		return false;
	}

	/**
	 * Packs the layout init reads back: the action in the low bits for group 15, bit 24 attacking,
	 * bit 25 moving, the timer on level 0, and bits 27 and 26 for states 0x8000 and 0x4000.
	 * Example: a group 15 object in action 2 while attacking stores 0x1000002.
	 */
	private void storeState() {
		if (this.slot == -1) {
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
		if (GameProgress.routeState.getLevel() == 0 && hasFlag(0x6000000)) {
			value |= this.timer;
		}
		if (hasState(0x8000)) {
			value |= 0x8000000;
		}
		if (hasState(0x4000)) {
			value |= 0x4000000;
		}
		GameProgress.scoreTable.setObjectState(GameProgress.routeState.getLevel(), this.slot, value);
	}

	/**
	 * Group 15 may move only when neither animation is playing and its action is not 1; other
	 * groups may move only in action 0.
	 */
	public boolean canMove() {
		if (getGroup() == 15) {
			if (!isBaseAnimating() && !isOverlayAnimating() && this.action != 1) {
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
		if (getGroup() == 15 && (isBaseAnimating() || isOverlayAnimating())) {
			return false;
		}
		if (this.action == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Maps an action to animation state and marker. Groups 16 and 18 show marker 47 for action 1,
	 * and group 2 shows marker 49. Group 10 also toggles state 0x40 and its cell marking.
	 */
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
			this.markerAnim = (short) anim;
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
			// Action 1 sets 0x40, which frees the footprint cells and lowers the depth offset to
			// -15.
			updateCellBounds(!hasState(0x40));
			setDepthOffset(offset);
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
			this.markerAnim = (short) anim;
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
			this.markerAnim = (short) anim;
			setAnimState(state);
		}
		// Every type ends with action set. actionTime restarts as the time elapsed in this action.
		this.action = newAction;
		this.actionTime = 0;
	}

	public void tick(int frameDelta) {
		// actionTime and the timer use the real delta, even if state 0x1 replaces it for the
		// animation below.
		this.actionTime += frameDelta;
		if (hasFlag(0x6000000) && !hasState(0x300)) {
			this.frameTicks += frameDelta;
			// Example: at 25 ms per frame, frameTicks passes 4000 on the 161st frame, keeps 25 and
			// adds 1 to the timer.
			if (this.frameTicks > 4000) {
				this.frameTicks -= 4000;
				accumulateTimer(1);
			}
		}
		if (hasState(0x1)) {
			frameDelta = GameScreen.getFrameDelta();
		}
		animate(frameDelta);
		// Kind 5 disappears once its base animation ends, and kind 6 after 1500 ms.
		if (this.kind == 5) {
			if (!isBaseAnimating()) {
				release();
				return;
			}
		} else if (this.kind == 6 && this.actionTime > 1500) {
			release();
		}
	}

	protected final void animate(int step) {
		if (hasState(0x1000)) {
			// The step goes to 16.16, is multiplied by 0xC000 (0.75 in that format) and comes
			// back, so 20 ms would become 15.
			step = GameController.mul(step << 16, 0xC000) >> 16;
		}
		// Both animations are advanced every time, even if the first one reports a change.
		boolean changed = advanceAnim(step, 0);
		if (advanceAnim(step, 1)) {
			changed = true;
		}
		if (this.markerAnim != -1 && changed) {
			int[] coords = GameObject.scratchCoords;
			AnimState anim = getAnim(0);
			AnimState overlay = getAnim(1);
			int firstPoint = 1;
			AnimState source = anim;
			int shiftX = 0;
			int shiftY = 0;
			// With the overlay running, markers come from all of its attach points, shifted by the
			// base animation's point 1. Otherwise they come from the base animation's points from 1 on,
			// skipping point 0.
			if (overlay != null && overlay.isAnimating()) {
				source = overlay;
				firstPoint = 0;
				if (anim.getAttachPoint(coords, 1)) {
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
					// Attach offsets are pixels, so they are shifted into 16.16 before being added
					// to the screen position and turned back into map coordinates.
					int px = screenX + (coords[0] + shiftX << 16);
					int py = screenY + (coords[1] + shiftY << 16);
					int isoX = GameProgress.routeState.toIsoX(px, py);
					int isoY = GameProgress.routeState.toIsoY(px, py);
					// Points higher on the sprite get a larger depth; flag 0x40000 adds 2 more.
					int depth = -(coords[1] + shiftY);
					if (hasFlag(0x40000)) {
						depth += 2;
					}
					GameScreen.spawnMarker(isoX, isoY, this.markerAnim, depth);
				}
			}
		}
	}

	private boolean advanceAnim(int delta, int layer) {
		AnimState anim = getAnim(layer);
		if (anim != null) {
			return anim.advance(delta);
		}
		return false;
	}

	/**
	 * Kind 7 on event 110 clears its home spawn and removes itself. Group 10 opens on 111 or 114,
	 * and closes on 112 unless a type-0 object stands on it. Group 21 swaps its saved toggle on 97
	 * or 98. It always returns false.
	 */
	public boolean onAction(int event, MapUnit source) {
		if (this.kind == 7) {
			if (event == 110) {
				if (this.slot != -1) {
					GameProgress.routeState.clearHomeSpawn(this.slot);
				}
				release();
			}
		} else if (getGroup() == 10) {
			if (event != 111 && event != 114) {
				if (event == 112) {
					if (!GameScreen.hasObjectAt(0, this.posX, this.posY)) {
						setAnimFor(0);
					}
				} else if (event == 113 && ((GameObject) source).slot == 0) {
					GameScreen.dispatchToCharacters(22, source, this);
				}
			} else {
				setAnimFor(1);
				// Only the unit in slot 0 triggers the dispatch, and only while room flag 1 of
				// room 0 is unset.
				if (((GameObject) source).slot == 0 && !GameProgress.scoreTable.hasRoomFlag(0, 1)) {
					GameScreen.dispatchToCharacters(21, source, this);
				}
			}
		} else if (getGroup() == 21) {
			if (event == 98) {
				removeState(0x4000);
				addState(0x8000);
				storeState();
			} else if (event == 97) {
				addState(0x4000);
				removeState(0x8000);
				storeState();
			}
		}
		return false;
	}

	/**
	 * Groups 14 and 21 leave their wait pose, which also adds 15 to the timer. The state is saved
	 * before the overlay and notice 9 start.
	 */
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
		storeState();
		playOverlay(37);
		GameScreen.setNotice((byte) 9);
	}

	public final void endAttack() {
		removeState(0x100);
		storeState();
		stopOverlay();
	}

	private void startMove() {
		addState(0x200);
		storeState();
		playOverlay(46);
		GameScreen.setNotice((byte) 10);
	}

	public final void endMove() {
		removeState(0x200);
		storeState();
		stopOverlay();
	}

	/**
	 * Only level 0 counts. Example: timer 290 plus 15 gives 305, which resets the timer to 0 and
	 * starts an attack if flag 0x2000000 is set, otherwise a move.
	 */
	private void accumulateTimer(int amount) {
		if (GameProgress.routeState.getLevel() != 0) {
			return;
		}
		this.timer += amount;
		if (this.timer > 300) {
			this.timer = 0;
			if (hasFlag(0x2000000)) {
				startAttack();
			} else {
				startMove();
			}
		}
		storeState();
	}

	public final void startWait() {
		int unitType;
		if ((unitType = getGroup()) == 14 || unitType == 21) {
			setAnimState(1);
		}
		// A group 21 object that has neither toggle state gets 0x8000.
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

	public final void startMarker(int anim, int depth) {
		removeState(0x80);
		setAnimByIndex(anim);
		if (anim == 40 || anim == 41) {
			addState(0x1);
		}
		setDepthOffset(depth);
	}

	public final void showAmount(int amount) {
		this.amount = amount;
		setAnimByIndex(77);
		setDepthOffset(30);
	}

	public final void selectMode() {
		setAnimFor(1);
	}

	public final void deselectMode() {
		setAnimFor(0);
	}

	/**
	 * Uses the first other object of group 4: 512 when this slot is lower, 1024 otherwise, and 512
	 * when there is none.
	 */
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
			if (this.slot < target.slot) {
				return 512;
			}
			return 1024;
		}
		return 512;
	}

	/**
	 * Returns true exactly when the route table reports the object's cell is not beside a wall in
	 * its facing.
	 */
	public final boolean isBlocked() {
		int cx = RouteMap.fixedToCell(this.posX);
		int cy = RouteMap.fixedToCellY(this.posY);
		if (!GameProgress.routeState.isBesideWall(cx, cy, 1, 1, this.facing)) {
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
			// Kind 41 picks a random attack state from randomInRange(1, 3); every other kind uses
			// state 1.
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

	/**
	 * Returns null beyond the array, so slot 1 is null until ensureAnim creates it.
	 */
	public final AnimState getAnim(int index) {
		if (index < this.anims.length) {
			return this.anims[index];
		}
		return null;
	}

	/**
	 * Grows the array to layer + 1. A newly made slot starts stopped.
	 */
	protected final AnimState ensureAnim(int layer) {
		if (layer >= this.anims.length) {
			AnimState[] grown = new AnimState[layer + 1];
			System.arraycopy(this.anims, 0, grown, 0, this.anims.length);
			this.anims = grown;
		}
		if (this.anims[layer] == null) {
			AnimState anim = new AnimState();
			this.anims[layer] = anim;
			// Stopped, so isOverlayAnimating stays false until playOverlay sets an animation.
			anim.stop();
		}
		return this.anims[layer];
	}

	protected final void playOverlay(int animId) {
		ensureAnim(1).setAnimation(animId, 20);
	}

	protected final void stopOverlay() {
		AnimState anim = getAnim(1);
		if (anim != null) {
			anim.stop();
		}
	}

	public final void setMarkerAnim(int animId) {
		this.markerAnim = (short) animId;
	}

	public final int getSortDepthX() {
		updateSortDepth();
		return this.sortDepthX;
	}

	public final int getSortDepthY() {
		updateSortDepth();
		return this.sortDepthY;
	}

	private void setDepthOffset(int offset) {
		this.depthOffsetX = offset;
		this.depthOffsetY = offset;
		this.dirty = true;
	}

	/**
	 * A user already held in a slot is not checked, so the same user can fill both.
	 */
	public final void addUser(MapUnit user) {
		if (this.firstUser == null) {
			this.firstUser = user;
			return;
		}
		if (this.secondUser == null) {
			this.secondUser = user;
		}
	}

	public final void removeUser(MapUnit user) {
		if (this.firstUser != null && this.firstUser.equals(user)) {
			this.firstUser = null;
		}
		if (this.secondUser != null && this.secondUser.equals(user)) {
			this.secondUser = null;
		}
	}

	public void render() {
		int[] outBuf = GameObject.scratchCoords;
		int centerX = GameProgress.routeState.getCenterX();
		int centerY = GameProgress.routeState.getCenterY();
		int ox = centerX + GameProgress.routeState.toColumn(this.posX, this.posY);
		int oy = centerY + GameProgress.routeState.toRow(this.posX, this.posY);
		// Kind 6 draws only its amount as text. The text starts 40 pixels up and rises by the mul
		// of smoothStep over 1500 ms of actionTime and -30.
		if (this.kind == 6) {
			// floating number rising over time
			int rise = -40 + GameController.mul(GameController.smoothStep(0, 1500, this.actionTime), -30);
			CompactText buf = GameController.nextScratch();
			GameController.appendAmount(this.amount);
			GameController.drawText(buf, 0, ox, oy + rise, 17);
			return;
		}
		AnimState anim = getAnim(0);
		anim.draw(ox, oy);
		int sx = ox;
		int sy = oy;
		AnimState overlay;
		if ((overlay = getAnim(1)) != null && overlay.isAnimating()) {
			// The overlay is drawn at the base animation's attach point 1, else point 0, else the
			// object's origin.
			if (anim.getAttachPoint(outBuf, 1)) {
				sx = ox + outBuf[0];
				sy = oy + outBuf[1];
			} else if (anim.getAttachPoint(outBuf, 0)) {
				sx = ox + outBuf[0];
				sy = oy + outBuf[1];
			}
			// The overlay sits at the base animation's attach point 1, else point 0, else the object's
			// origin.
			overlay.draw(sx, sy);
		}
		// With flag 0x1000000, users' overlays are drawn next, then frame 0 of the kind's second
		// animation slot for this facing on top.
		if (hasFlag(0x1000000)) {
			if (this.firstUser != null) {
				this.firstUser.drawOverlay();
			}
			if (this.secondUser != null) {
				this.secondUser.drawOverlay();
			}
			int animSlot = GameProgress.routeState.getAnimSlot(this.kind, 1);
			AnimData.drawFrame(GameProgress.routeState.getFacingAnim(animSlot, this.facing), 0, ox, oy);
		}
	}

	/**
	 * The footprint ends at the object's cell as its far corner, so it covers cx-width+1 through
	 * cx. Facings 1 and 3 swap width and height. Closing keeps the low 8 bits and sets 0x20 for
	 * group 10, or 0x80 otherwise. Opening clears bits 0x20 and 0x80 (-161 is ~0xA0).
	 */
	public final void updateCellBounds(boolean closed) {
		int cx = RouteMap.fixedToCell(this.posX);
		int cy = RouteMap.fixedToCellY(this.posY);
		int width = GameProgress.routeState.getFootprintWidth(this.kind);
		int height = GameProgress.routeState.getFootprintHeight(this.kind);
		if (this.facing == 1 || this.facing == 3) {
			int swap = width;
			width = height;
			height = swap;
		}
		int keepMask;
		int setBits;
		if (closed) {
			if (getGroup() == 10) {
				keepMask = 255;
				setBits = 32;
			} else {
				keepMask = 255;
				setBits = 128;
			}
		} else {
			keepMask = -161;
			setBits = 0;
		}
		GameProgress.routeState.fillCellFlags(cx - width + 1, cy - height + 1, width, height, keepMask, setBits);
		this.footprintWidth = (byte) width;
		this.footprintHeight = (byte) height;
		if (hasFlag(0x800000)) {
			setDepthOffset(-16);
		} else if (hasFlag(0x8)) {
			setDepthOffset(0);
		} else if (getGroup() == 12) {
			setDepthOffset(-3);
		} else if (this.kind == 17) {
			// Example: width 2 and height 3 give offsets -6 and -6 for kind 17, and -6 and -10 in
			// the general case. A zero width or height keeps the previous offsets.
			this.depthOffsetX = width * -4 + 2;
			this.depthOffsetY = (height - 1) * -4 + 2;
		} else if (this.kind == 30) {
			setDepthOffset(-9);
		} else if (this.kind == 21) {
			this.depthOffsetX = width * -4 + 2;
			this.depthOffsetY = height * -4 + 2;
		} else if (width != 0 && height != 0) {
			this.depthOffsetX = width * -4 + 2;
			this.depthOffsetY = height * -4 + 2;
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

	/**
	 * Facing 0 is +x, 1 is +y, 2 is -x and 3 is -y. Ties go to the y axis, so dx 5, dy -5 gives 3.
	 */
	public final void faceTowards(int dx, int dy) {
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
		int extraCellsX = Math.max(targetObj.footprintWidth - 1, 0);
		int extraCellsY = Math.max(targetObj.footprintHeight - 1, 0);
		// Shifts by 2 per extra cell in 16.16. Example: footprintWidth 3 moves the aim point back 4 << 16.
		int shiftX = extraCellsX << 17;
		int shiftY = extraCellsY << 17;
		int tx = targetObj.posX - shiftX;
		int ty = targetObj.posY - shiftY;
		faceTowards(tx - this.posX, ty - this.posY);
	}

	/**
	 * Under state 0x80 (set by init, cleared by startMarker) the animation uses speed 20 instead
	 * of 16.
	 */
	public final void setAnimByIndex(int index) {
		if (hasState(0x80)) {
			getAnim(0).setAnimation(index, 20);
			return;
		}
		getAnim(0).setAnimation(index, 16);
	}

	public final boolean isBaseAnimating() {
		return this.anims[0].isAnimating();
	}

	private boolean isOverlayAnimating() {
		AnimState anim = getAnim(1);
		if (anim != null && anim.isAnimating()) {
			return true;
		}
		return false;
	}

	/**
	 * The table index is kept so that a later facing change resolves the same index for the new
	 * facing.
	 */
	public final void setAnimIndex(int index) {
		this.animIndex = (short) index;
		setAnimByIndex(GameProgress.routeState.getFacingAnim(index, this.facing));
	}

	/**
	 * Maps a state through the kind's animation slot table and then the facing table.
	 */
	private void setAnimState(int state) {
		setAnimIndex(GameProgress.routeState.getAnimSlot(this.kind, state));
	}

	public String toString() {
		return "";
	}

}
