/*
 * Holds one placed object on the level, whether an animal, fence, toy, food, sign or dropping as
 * chosen by behavior.flags, and draws it each frame. tryMoveTo snaps a requested fixed-point
 * position to a grid cell and sets action to -2 or -3 by whether the cell is free. renderFrame
 * picks a pose from the cell type and draws the body, and drawEffects draws the sleep badge, the
 * mood stack and status effects over it. updateMoods ages the mood ring buffer once per tick and
 * addMood feeds it. Each draw also writes its parameters to world.store when one is set.
 */
import java.io.IOException;

public class Animal {
	public short[] position = new short[2];
	public byte cooldown;
	/**
	 * Starting at -128 makes the cached key differ from the initial action -1 and frameIndex 0, so
	 * the first updateFrame call always computes bounds.
	 */
	public byte lastAction = -128;
	public short[] lastPosition = new short[2];
	public short lastPose = -128;
	public short[] bounds = new short[4];
	
	public short flies;
	public byte action = -1;
	public boolean scared;
	public long healedUntil;
	public long bathedUntil;
	public int variant;
	public byte pose;
	public Sprite behavior;
	public String name;

	/**
	 * Shared by every instance; each toScreen call overwrites it, so read its values before the
	 * next conversion.
	 */
	public static short[] scratch = new short[4];
	public static GameLevel world;
	public boolean asleep;
	public boolean hasBubble;
		
	// Ring buffer of up to eight recent events shown above the animal.
	// Each slot holds an event type, horizontal and vertical drawing
	// offsets that drift as the entry ages, and a time: negative while
	// the entry is pending, then the time at which it expires.
	public int head;
	public int tick;
	public int size;
	public byte[] types = new byte[8];
	public byte[] driftX = new byte[8];
	public byte[] driftY = new byte[8];
	public long[] times = new long[8];
	public Animal partner;
	public boolean active;
	public Animal next;
	public Animal target;
	public byte frameIndex;
	/**
	 * Only the first four entries animate. The front entry rises 2 pixels per tick once its expiry
	 * has passed or four are queued, and it is removed when driftY drops below -30. Other entries
	 * start their timer, rise to -12 and push older entries right by 2 per tick. For example, a
	 * new entry reaches -12 after six ticks, and the front one needs ten more to fall below -30.
	 */
	public final void updateMoods() {
		int head = this.head;
		int size = this.size;
		byte[] driftX = this.driftX;
		byte[] driftY = this.driftY;
		long[] times = this.times;
		final long time = GameScreen.nextFrameTime;
		final int slots = size > 4 ? 4 : size;
		for (int i = 0; i < slots; ++i) {
			final int m = head + i & 7;
			if ((i == 0) && ((((times[m] > 0) && (times[m] < time)) || (slots > 3)))) {
				driftY[m] -= 2;
				if (driftY[m] < -30) {
					// Emptying the buffer resets head to 0 so the next entry goes into slot 0.
					if (--size == 0) {
						head = 0;	
					} else {
						head = head + 1 & 7;						
					}
				}
			} else {
				if (driftY[m] > -12) {
					// A pending entry stores minus its timeout, so time - times[m] turns it into
					// an expiry time: -2500 at time T becomes T + 2500.
					if (times[m] < 0) {
						times[m] = time - times[m];						
					}
					driftY[m] -= 2;
					for (int j = 0; j < i; ++j) {
						driftX[head + j & 7] += 2;
					}
				}
			}
		}
		++tick;
		this.size = size;
		this.head = head;
	}
	
	public final void renderFrame(Painter lp) {
		GameLevel level = world;
		RecordStoreHelper store = level.store;
		Sprite behavior = this.behavior;
		short[] pointA = this.position;
		byte pose = this.frameIndex;
		int layerIndex = 0;
		// Positions are fixed point with 8 fractional bits, so shifting by 8 gives the grid cell,
		// made relative to layer 0's origin.
		int x = (pointA[0] >> 8) - level.originOffsets[layerIndex];
		int y =  (pointA[1] >> 8) - level.originOffsets[layerIndex + 1];
		int sizeByte = level.gridInfo[layerIndex];
		int gridWidth = GameLevel.highNibble(sizeByte) + 1;
		int gridHeight =  GameLevel.lowNibble(sizeByte) + 1;
		// Objects other than fences and droppings take pose 4 on a layer-0 cell of type 4 and pose
		// 0 elsewhere; fences keep their previous frameIndex.
		if (( behavior.flags != 3) && (behavior.flags != 0)
		&& (x >= 0) && (x < gridWidth) && (y >= 0) && (y < gridHeight)
		&& (level.cellType(layerIndex, x, y ) == 4)) {
			pose = 4;
		} else if ( behavior.flags != 3) {
			pose = 0;
		}
	level.toScreen(scratch, pointA);
		behavior.draw(lp, this.action, scratch[0], scratch[1], this.facingRight, pose);
		if (store != null) {
			try {
				store.writeByte(behavior.index);
				store.writeShort(scratch[0]);
				store.writeShort(scratch[1]);
				store.writeShort(this.action);
				store.writeBoolean(facingRight);
				store.writeShort(pose);
			} catch (IOException ex) {
			}
		}
		// Storing the pose lets updateFrame notice pose changes when it checks the bounds cache.
		frameIndex = pose;
	}
	/**
	 * Draws the mood stack anchored at screenX, screenY, stopping at the first pending entry,
	 * since entries only show once their timer has started.
	 */
	public final void draw(Painter lp, int screenX, int screenY) {	
		RecordStoreHelper store = world.store;
		int head = this.head;
		int tick = this.tick;
		byte[] types = this.types;
		byte[] driftX = this.driftX;
		byte[] driftY = this.driftY;
		long[] times = this.times;
		byte[][] animations = GameResources.groupIndexes;
		short[] anims = GameResources.layoutData;
		int i, m, count= size >  4 ? 4 : size;
		// The count is recorded ahead of the per-entry records so a reader knows how many pose/x/y
		// triples follow.
		if (store != null) {
			int shown = 0;
			for (i = 0; i < count; ++i) {
				m = head + i & 7;
				if (times[m] < 0) {
					break;
				} else {
					++shown;
				}
			}
			try {
				store.writeByte(shown);
			} catch (IOException ex) {
			}
		}
		byte[] animation = null;
		byte pose = 0;
		int base;
		int x, y;
		for (i = 0; i < count; ++i) {
			m = head + i & 7;
			if (times[m] < 0) {
				return;
			}
			animation = animations[types[m]];
			pose = animation[tick % animation.length];
			// pose * 6 indexes six shorts per sprite in layoutData; the fifth and sixth are the
			// anchor offsets subtracted here. For example, pose 3 gives base 18 and reads
			// anims[22] and anims[23].
			base = (pose << 2) + (pose << 1);
			x = screenX + driftX[m] - anims[base + 4];
			y = screenY + driftY[m] - anims[base + 5];
			lp.drawSprite(26, anims, x, y, pose );
			if (store != null) {
				try {
					store.writeByte(pose);
					store.writeShort(x);
					store.writeShort(y);
				} catch (IOException ex) {
				}			
			}			
		}
	}
	/**
	 * Scans the whole queue but ignores pending entries and everything queued behind them.
	 */
	public final boolean hasMood(int type) {
		int head = this.head;
		byte[] types = this.types;
		long[] times = this.times;
		final int count = size;
		for (int i = 0, m; i < count; ++i) {
			m = head + i & 7;
			if (times[m] < 0) {
				break;
			} else if (types[m] == type) {
				return true;
			}
		}
		return false;
	}
	/**
	 * A repeat of the newest entry's type is merged instead of queued: a live entry has its expiry
	 * moved to now plus twice the timeout, and a pending one has its timeout doubled. An expired
	 * newest entry falls through to a fresh append.
	 */
	public void addMood(int type, int timeOut) {
		if (world.mode == 9) return;
		if ((type == 0) || (type == 1)) {
			GameResources.vibrate();
		}
		int size = this.size;
		int head = this.head;
		byte[] types = this.types;
		long[] times = this.times;
		if (size > 0) {
			long time = GameScreen.nextFrameTime;
			int m = head + size - 1 & 7;
			if (types[m] == type) {
				long e;
				if ((e = times[m]) > time) {
					times[m] = time + (timeOut << 1);
					return;
				} else if (e < 0) {
					times[m] = -(timeOut << 1);
					return;
				}
			}
		}
		// Appends stop at seven, leaving one of the eight slots unused.
		if (size == 7) {
			return;
		}
		int m = head + size++ & 7;
		types[m] = (byte) type;
		times[m] = -timeOut;
		driftX[m] = (byte) (0);
		driftY[m] = (byte) (0);
		this.size = size;
	}
	public final void showMood(int type) {
		addMood(type, 100 * 25);
	
	}
	/**
	 * Returns the shared bounds array and recomputes it through behavior.computeBounds only when
	 * the action, screen position or frameIndex changed since the last call.
	 */
	public final short[] updateFrame() {
		world.toScreen(scratch, position);
		short x = scratch[0];
		short y = scratch[1];
		byte action = this.action;
		byte frameIndex = this.frameIndex;
		if ((action != lastAction) || (x != lastPosition[0]) || (y != lastPosition[1])
		|| (frameIndex != lastPose) ) {
			lastAction = action;
			lastPosition[0] = x;
			lastPosition[1] = y;
			lastPose = frameIndex;
			short[] computed = behavior.computeBounds(action, x, y, frameIndex);
			bounds[0] = computed[0];
			bounds[1] = computed[1];
			bounds[2] = computed[2];
			bounds[3] = computed[3];
		}
		return bounds;
	}	
	public final void drawEffects(Painter lp) {
		RecordStoreHelper store = world.store;
		byte recordedFlags = 0;
		
		// Recorded flags: 1 = badge, 2 = bubble, 4 = scared, 8 = healed, 16 = bathed, 32 = flies.
		
		short badgeX = 0;
		int badgeY = 0;
		lp.save();
		short[] bounds = updateFrame();
		short boundsX = bounds[0];
		short boundsY = bounds[1];
				// Draw badge if applicable.
		if (asleep) {
			badgeX = (facingRight) ? bounds[0] : bounds[2];
			badgeY = bounds[1] - 19;
			lp.clipRect(badgeX, badgeY, 24, 19);
			// The badge image is a strip of 24-pixel frames clipped to one cell; (tick >> 1) % 3
			// shows three frames, each held for two ticks.
			lp.drawImage(0, badgeX - 24 * ((tick >> 1) % 3), badgeY, 20);
			lp.resetClip();
			recordedFlags = 1;
		}
		
		// Draw bubble event if applicable.
			if (hasBubble) {
				world.drawEffect(lp, 35, position[0], position[1], 4);
				recordedFlags |= 2;
			}
			// The mood stack is drawn after the badge and bubble but below the status effects,
			// anchored at the top-left of the body bounds.
			draw(lp, boundsX, boundsY);
			final long time = GameScreen.nowMillis();
			if (scared) {
				world.drawEffect(lp, 28, position[0], position[1], 100);
				recordedFlags |= 4;
			}			
			if (healedUntil > time) {
				world.drawEffect(lp, 1, position[0], position[1], 100);
				recordedFlags |= 8;
			}
			if (bathedUntil > time) {
				world.drawEffect(lp, 27, position[0], position[1], 100);
				recordedFlags |= 0x10;
			}
			if ((flies > 0)) {
				world.drawEffect(lp, 29, position[0], position[1], flies);
				recordedFlags |= 0x20;
			}
			if (store != null) {
				world.toScreen(scratch, position);
				try {
					store.writeByte(recordedFlags);
					store.writeShort(scratch[0] );
					store.writeShort(scratch[1] );
					store.writeShort(badgeX);
					store.writeShort(badgeY);
					store.writeByte(flies);
				} catch (IOException ex) {
				}
			}
			lp.restore(true);
	}
	public final boolean isAnimal() { return behavior.flags == 1; }
	public final boolean isSign() { return behavior.flags == 6; }
	public final boolean isPoo() { return behavior.flags == 0; }
	public final boolean isFence() { return behavior.flags == 3; }
	public final boolean isFood() { return behavior.flags == 5; }
	public final boolean isToy() { return behavior.flags == 4; }
	public void reset() {
		cooldown = (byte) (100);
		try { behavior.acquire(); } catch (Exception ex) { ex.printStackTrace(); throw new IllegalStateException(); }	}
	/**
	 * While inactive, the area is marked dirty and the -2/-3 result of tryMoveTo is cleared back
	 * to -1.
	 */
	public void act() {
		if (!active) {
			short[] bounds = updateFrame();
			world.addDirtyRect(bounds[0], bounds[1], bounds[2], bounds[3]);
			if (action < -1) action = -1;
		}
	}
	public void flush() {
		short[] bounds = updateFrame();
		world.addDirtyRect(bounds[0], bounds[1], bounds[2], bounds[3]);
	}
	/**
	 * Copies only action, cooldown, position, behavior and variant; other state, including the
	 * mood buffer, is not copied. It allocates a new Animal when target is null.
	 */
	public Animal copyTo(Animal target) {
		if (target == null) target = new Animal();
		target.action = action;
		target.cooldown = cooldown;
		target.position[0] = position[0];
		target.position[1] = position[1];
		target.behavior = behavior;
		target.variant = variant;
		return target;
	}
	/**
	 * Toys (flags 4) take the raw position and always succeed. For any other object the position
	 * is left at the snapped value even when the move is blocked.
	 */
	public final boolean tryMoveTo(int targetX, int targetY) {
		if (behavior.flags == 4) { 
			position[0] =(short) targetX;	
			position[1] =(short) targetY;	
			return true;
		}
		// Non-fences go to the centre of the cell. A fence goes to the midpoint of a cell edge
		// picked by the smaller fractional part. For example, 0x0340, 0x0290 has fraX 0x40 < fraY
		// 0x90, so it becomes 0x0300, 0x0280 facing right. With equal fractions both are kept.
		if (behavior.flags != 3) {
			position[0] = (short) (128 + (targetX & ~0xff));
			position[1] = (short) (128 + (targetY & ~0xff));
		} else {
			int fraX = targetX & 0xff;
			int fraY = targetY & 0xff;
			if (fraX < fraY) {
				fraX = 0;
				fraY = 128;
				facingRight = true;
			} else if (fraY < fraX) {
				fraX = 128;
				fraY = 0;
				facingRight = false;
			}
			position[0] = (short) (fraX + (targetX & ~0xff));
			position[1] = (short) (fraY + (targetY & ~0xff));
		}
		int collision;
		world.toScreen(scratch, position);
		if ((collision = world.findCell(scratch[0], scratch[1], 1)) == 0) {
			// When the layer-1 cell is clear, the move is still blocked if any unit in the list
			// shares the same cell, which is the same high byte of both coordinates.
			for (Animal other = world.firstUnit; other != null; other = other.next) {
				if (((position[0] & 0xff00) == (other.position[0] & 0xff00)
				) && ((position[1] & 0xff00) == (other.position[1] & 0xff00)
				)) {
					collision = -1;
					break;
				}
			}
		}
		action = (byte) (collision != 0 ? -3 : -2);
		if (collision != 0) {
		} else  {
			return true;
		}
		return false;
	}
	public boolean facingRight;
	public int countdown;
}
