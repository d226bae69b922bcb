/*
 * Enemy actor whose per-frame work is chosen by the EntityTypes.kinds entry for its typeId: kind 4
 * runs updateBehaviour, 12 updateDash, 21 updateCharge and 22 the chance-driven state machine in
 * updateFrame. update zeroes stats and runs the base update. selectAction then does the kind's
 * one-time attribute load while the setup flag is raised, and asks decideNext for a new behaviour
 * unless another flag blocks it. For kind 22, chooseAction rolls once against the chance fields
 * read by loadStats, and decideNext checks ranges to the player before committing. Each timed
 * behaviour calls decideNext again when its timer runs out. Positions and speeds are fixed point
 * with 8 fractional bits.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Monster extends Entity
{
	/**
	 * Shared by every monster. updateHit sets it to 30 and each drawHealthBar call counts it down,
	 * so the bar shows for about 30 draws after any monster survives a hit.
	 */
	private static byte healthBarTimer = 0;

	/**
	 * Animation ids per behaviour. The row index is the behaviour value, and the columns are
	 * alternatives picked by attack variant or by step within a behaviour.
	 */
	public static final int[][] stateTable;
	/**
	 * Chance fields are thresholds compared with a roll from MathUtil.random(0, 100).
	 */
	private short strikeChance0;
	private short strikeChance1;
	private short strikeChance2;
	private short walkChance;
	private short chaseChance;
	private short waitChance;
	private short idleChance;
	private short jumpChance;
	private short sleepChance;
	/**
	 * loadStats overwrites this default.
	 */
	private short fleeChance = 40;
	private short lowHealthChance;
	private short lowHealthThreshold;
	/**
	 * Allows one trySpecial roll per hit reaction. trySpecial clears it and updateAttackChoice
	 * re-arms it.
	 */
	private boolean specialUsed = true;
	private short specialChance;
	private short walkTime;
	private short waitTime;
	private short chaseTime;
	private short idleTime;
	private short sleepTime;
	/**
	 * Index into offsets that updateBehaviour tests to choose between checking only the player and
	 * scanning all actors.
	 */
	public static short activeSlot = 0;
	private short attackVariant;
	private short currentAttack;
	private short attackVariant0;
	private short attackVariant1;
	private short attackVariant2;
	private short aggroRange;
	private short alertRange;

	/**
	 * Static, so setting it halts the kind dispatch in updateLogic for every monster at once.
	 */
	public static boolean frozen;

	public final void update()
	{
		if (testFlag(8))
		{
			resetState();
			clearPath();
			flags |= 0x1000001;
		}

		// Runs before super.update, so the base update sees all stats zeroed.
		for (int i = 0; i < stats.length; i++)
			stats[i] = 0;

		super.update();
		selectAction();
	}

	public final void selectAction()
	{
		// Only kinds 4, 12, 21 and 22 clear the setup flag. Any other kind returns here each frame
		// before decideNext.
		if (hasFlag(1074266112))
		{
			switch (EntityTypes.kinds[typeId])
			{
				case 4:
					break;

				case 12:
					loadAttributes();
					break;

				case 21:
					initStats();
					break;

				case 22:
					loadStats();
					break;

				default:
					return;
			}

			clearFlag(1074266112);
		}

		if (!hasFlag(-2147483616))
			decideNext();
	}

	/**
	 * Delegates to the base setState but always returns false. applyStateAction also starts the
	 * behaviour's animation and returns true.
	 */
	public final boolean setState(int i)
	{
		super.setState(i);
		return false;
	}

	public final void paint(Graphics g)
	{
		// While this flag is raised nothing is drawn, health bar included. runStateMachine raises
		// it in the second death step.
		if (hasFlag(1075838976))
			return;

		super.paint(g);

		if (EntityTypes.kinds[typeId] != 4)
			if (healthBarTimer > 0)
				drawHealthBar(g);
	}

	private void drawHealthBar(Graphics g)
	{
		// The red fill is 30 * health / max pixels wide. For example, stats[0] 4 of stats[1] 10
		// gives 12 px inside a 30 by 3 outline set 15 px left of and 80 px above the pixel
		// position. stats[1] must be nonzero.
		if (stats[0] > 0)
		{
			g.setColor(0xf00000);
			g.fillRect(
				(posX >> 8) - Camera.x - 15,
				(posY >> 8) - Camera.y - 80,
				30 * stats[0] / stats[1],
				3);
			g.setColor(0xabe53c);
			g.drawRect((posX >> 8) - Camera.x - 15,
				(posY >> 8) - Camera.y - 80,
				30,
				3);
		}

		// Counts down even at zero health, so the shared timer still runs out.
		healthBarTimer -= 1;
	}

	public final boolean updateLogic()
	{
		// Returns false without acting when the base logic declines or frozen is set. moved is
		// reset only on the true path.
		if (!super.updateLogic())
			return false;

		if (frozen)
			return false;

		switch (EntityTypes.kinds[typeId])
		{
			case 4:
				updateBehaviour();
				break;

			case 12:
				updateDash();
				break;

			case 21:
				updateCharge();
				break;

			case 22:
				updateFrame();
				break;

			default:
				break;
		}

		moved = false;
		return true;
	}

	// Rolls once and returns the first behaviour whose threshold the roll falls under.
	private int chooseAction()
	{
		// With strikeChance0 10, the other strikes 0 and walkChance 60, a roll of 35 fails the
		// strikes and returns 1. A roll above every threshold returns -1, which decideNext
		// ignores.
		int roll = MathUtil.random(0, 100);

		if (withinChance(roll, strikeChance0))
		{
			// The stored variant lets applyStateAction pick the stateTable[3] animation, and
			// currentAttack takes that variant's range for the check in decideNext.
			attackVariant = 0;
			selectAttackVariant(attackVariant);
			return 3;
		}

		if (withinChance(roll, strikeChance1))
		{
			attackVariant = 1;
			selectAttackVariant(attackVariant);
			return 3;
		}

		if (withinChance(roll, strikeChance2))
		{
			attackVariant = 2;
			selectAttackVariant(attackVariant);
			return 3;
		}

		if (withinChance(roll, walkChance))
			return 1;

		if (withinChance(roll, chaseChance))
			return 2;

		if (withinChance(roll, waitChance))
			return 9;

		if (withinChance(roll, idleChance))
			return 0;

		if (withinChance(roll, jumpChance))
			return 6;

		return -1;
	}

	public final boolean applyStateAction(int s, boolean reset)
	{
		// With reset, the animation follows behaviour as it stands after the base setState.
		// Without reset only the state changes.
		super.setState(s);

		if (reset)
		{
			switch (behaviour)
			{
				case 0:
					setAnim(stateTable[0][0]);
					break;

				case 1:
					setAnim(stateTable[1][0]);
					break;

				case 2:
					setAnim(stateTable[2][0]);
					break;

				case 3:
					startAttack(attackVariant);
					break;

				case 4:
					setAnim(stateTable[4][0]);
					break;

				case 7:
					setAnim(stateTable[7][0]);
					break;

				case 8:
					setAnim(stateTable[8][0]);
					break;

				case 9:
					setAnim(stateTable[9][0]);
					// Entering behaviour 9 reverses horizontal speed.
					speedX = -speedX;
					break;

				case 10:
					setAnim(stateTable[10][0]);
					break;

				default:
					break;
			}
		}

		return true;
	}

	private void decideNext()
	{
		// Cases 2, 3 and 9 call decideNext again with a fresh roll when their checks fail, so one
		// call can roll several times.
		int choice = chooseAction();

		switch (choice)
		{
			case 0:
				// Stops moving when the player is within aggroRange but canSee fails.
				if (!canSee(Game.player) && inRange(aggroRange, false))
					stop();

				applyStateAction(0, true);
				break;

			case 1:
				if (!canSee(Game.player) && inRange(aggroRange, false))
					stop();

				// Inside alertRange, walk and chase both become behaviour 9.
				if (inRange(alertRange, false))
				{
					applyStateAction(9, true);
					break;
				}

				applyStateAction(1, true);
				break;

			case 2:
				if (!canSee(Game.player) && inRange(aggroRange, false))
					stop();

				if (inRange(alertRange, false))
				{
					applyStateAction(9, true);
					break;
				}

				if (inRange(aggroRange, false))
				{
					applyStateAction(2, true);
					break;
				}

				// Outside aggroRange, a passing fleeChance roll stops the monster and starts a
				// walk. Otherwise it rerolls.
				if (rollChance(fleeChance))
				{
					stop();
					applyStateAction(1, true);
					break;
				}

				decideNext();
				break;

			case 3:
				// An attack is committed only if the target is within the chosen variant's range.
				if (inRange(currentAttack, true))
				{
					applyStateAction(3, true);
					break;
				}

				decideNext();
				break;

			case 6:
				applyStateAction(6, true);
				break;

			case 9:
				if (inRange(aggroRange, false))
				{
					applyStateAction(9, true);
					break;
				}

				if (rollChance(fleeChance))
				{
					stop();
					applyStateAction(1, true);
					break;
				}

				decideNext();
				break;

			default:
				break;
		}
	}

	public final void loadStats()
	{
		clearAll();

		// clearAll runs first. Attribute 16410 gives the id passed to setStart, 16411 goes to
		// stats[37], and 16412 to 16436 fill the tuning fields.
		short triggerId = readAttr(16410);
		stats[37] = readAttr(16411);
		setStart(triggerId);

		strikeChance0 = readAttr(16412);
		strikeChance1 = readAttr(16413);
		strikeChance2 = readAttr(16414);
		walkChance = readAttr(16415);
		chaseChance = readAttr(16416);
		waitChance = readAttr(16417);
		idleChance = readAttr(16418);
		jumpChance = readAttr(16419);
		attackRange = readAttr(16420);
		specialChance = readAttr(16421);
		sleepChance = readAttr(16422);
		lowHealthChance = readAttr(16423);
		fleeChance = readAttr(16424);
		lowHealthThreshold = readAttr(16425);
		walkTime = readAttr(16426);
		waitTime = readAttr(16427);
		chaseTime = readAttr(16428);
		idleTime = readAttr(16429);
		aggroRange = readAttr(16430);
		attackVariant0 = readAttr(16431);
		attackVariant1 = readAttr(16432);
		attackVariant2 = readAttr(16433);
		alertRange = readAttr(16434);
		params[0] = readAttr(16436);
		Entity.extra = readAttr(16435);
	}

	public final void updateFrame()
	{
		updateHit();

		// Hits are resolved before the state machine, so a fatal hit from updateHit runs behaviour
		// 4 in the same frame, and movement follows the state change.
		setFacing(0);

		runStateMachine();

		if (!hasFlag(-2147483520))
		{
			moveWithCollision();
		}

		// Camera shake displaces the monster only when the same flag has not suppressed movement.
		if ((Camera.shaking)
			&& (!hasFlag(-2147483520)))
		{
			applyShake(Camera.shakeAmount);
		}
	}

	private void runStateMachine()
	{
		switch (behaviour)
		{
			case 0:
				updateIdle();
				break;

			case 1:
				updateWalk();
				break;

			case 2:
				updateChase();
				break;

			case 3:
				updateSummon();
				break;

			case 4:
				// Two-step death. The first completion (input bit 4) swaps stateTable[4][0] for
				// [4][1] and raises the hide flag, and the flag check at the next pass kills the
				// entity. A positive attribute 16437 also clears the Sprite.hidden that updateHit
				// set.
				if (hasFlag(1075838976))
				{
					kill(false);
					break;
				}
				if (input.isSet(4))
				{
					if (animation == stateTable[4][0])
					{
						setAnim(stateTable[4][1]);
						addFlag(1075838976);
						deathSlot = -1;
						if (readAttr(16437) > 0)
							Sprite.hidden = false;
						break;
					}

					if (animation == stateTable[4][1])
						kill(false);
				}
				break;

			case 5:
				updateAttackChoice();
				break;

			case 7:
				updateRecover();
				break;

			case 8:
				updateSleep();
				break;

			case 9:
				updateWait();
				break;

			case 11:
				updateDeath();
				break;

			default:
				break;
		}
	}

	private void updateIdle()
	{
		// timer grows by timeScale and the limit is scaled the same way, so while the scale holds
		// the phase lasts about idleTime frames. For example, idleTime 20 at scale 2 ends when
		// timer reaches 40.
		timer += timeScale();

		if (!canSee(Game.player) && inRange(aggroRange, false))
			stop();

		if (timer >= idleTime * timeScale())
			decideNext();
	}

	private void updateWalk()
	{
		timer += timeScale();

		// Stops when isBlocked reports a wall hit, or when neither ceiling contact nor a solid
		// tile underfoot holds.
		if (isBlocked())
			stop();

		if (timer >= walkTime * timeScale())
			decideNext();
	}

	private void updateChase()
	{
		timer += timeScale();

		if (isBlocked())
			stop();

		if (timer >= chaseTime * timeScale())
			decideNext();
	}

	private void updateWait()
	{
		timer += timeScale();

		// Also ends as soon as canWander is true, which holds unless the monster is off the ground
		// with onLedge set.
		if (timer >= waitTime * timeScale() || canWander())
			decideNext();
	}

	private void updateSummon()
	{
		// A completed animation rerolls the behaviour, but this frame can still spawn below.
		if (input.isSet(4))
			decideNext();

		// Attribute 16438 is the type to spawn. A negative value removes this monster instead.
		if (readAttr(16438) >= 0)
		{
			if (isReady())
			{
				fillBounds(2, Entity.bounds);
				// The spawn point is the first corner of collision frame 2, shifted from pixels to
				// fixed point.
				int summonX = bounds[0] << 8;
				int summonY = bounds[1] << 8;
				Entity newEntity;
				if ((newEntity = spawn(
					readAttr(16438),
						summonX,
						summonY,
						findFreeSlot() == -1)) != null)
				{
					// The child copies every stat except stats[0] and stats[6], which are zeroed.
					System.arraycopy(stats, 0, newEntity.stats, 0, stats.length);
					newEntity.stats[6] = 0;
					newEntity.stats[0] = 0;
				}
			}
		}
		else
		{
			removeSelf();
		}
	}

	private void updateAttackChoice()
	{
		// During the first two hit-reaction animations, one trySpecial roll can turn the reaction
		// into an attack using the last chosen variant.
		if ((animation == stateTable[5][0]
			|| (animation == stateTable[5][1])) && trySpecial())
		{
			applyStateAction(3, true);
			return;
		}

		if (!input.isSet(4))
			return;

		specialUsed = true;
		if (animation == stateTable[5][0]
			|| (animation == stateTable[5][1]))
		{
			applyStateAction(0, true);
			input.clear(8);
			return;
		}
		// The reaction chain is stateTable[5][2], then [5][4], then [5][3]. Only the end of [5][3]
		// branches on health and sleep.
		if (animation == stateTable[5][2])
		{
			setAnim(stateTable[5][4]);
			return;
		}
		if (animation == stateTable[5][4])
		{
			setAnim(stateTable[5][3]);
			return;
		}
		if (animation != stateTable[5][3])
			return;

		// The lowHealthChance roll is taken before the health test, and both must pass to enter
		// behaviour 11.
		if (rollChance(lowHealthChance) && stats[0] <= lowHealthThreshold)
		{
			applyStateAction(11, true);
			return;
		}

		if (rollChance(sleepChance))
		{
			applyStateAction(8, true);
			return;
		}

		applyStateAction(0, true);
	}

	private void updateRecover()
	{
		if (!input.isSet(4))
			return;

		decideNext();
	}

	private void updateSleep()
	{
		// Counts raw frames, unlike the scaled timed behaviours.
		timer += 1;

		if (timer >= sleepTime)
			decideNext();
	}

	private void updateDeath()
	{
		// Behaviour 11 lingers until the collision rectangle leaves the camera view.
		if (!MathUtil.intersects(Camera.viewRect, rangeOf(collisionFrame, bounds)))
			kill(false);
	}

	private boolean rollChance(int chance)
	{
		return MathUtil.random(0, 100) <= chance;
	}

	private boolean withinChance(int roll, int chance)
	{
		return roll <= chance;
	}

	private boolean isBlocked()
	{
		// Pixel position divided by 16 gives the tile cell. For example, posX 0x2800 is 40 px,
		// which is column 2.
		int tile = TileMap.layer.tileAt((posX >> 8) / 16, (posY >> 8) / 16);

		// Clear only when no wall was hit and the ceiling or the tile underfoot is solid.
		if (!hitWall && (hitCeiling || isSolid(tile)))
			return false;

		return true;
	}

	private boolean canWander()
	{
		if (!onGround && onLedge)
			return false;

		return true;
	}

	private void selectAttackVariant(int variant)
	{
		if (variant == 0)
		{
			currentAttack = attackVariant0;
			return;
		}

		if (variant == 1)
		{
			currentAttack = attackVariant1;
			return;
		}

		if (variant == 2)
			currentAttack = attackVariant2;
	}

	private boolean trySpecial()
	{
		// Only the first call after re-arming rolls. Later calls return false. A success sets
		// stunTimer to 10.
		if (specialUsed)
		{
			specialUsed = false;
			if (MathUtil.random(0, 100) <= specialChance)
			{
				stunTimer = 10;
				return true;
			}
		}
		return false;
	}

	private void startAttack(int variant)
	{
		if (variant == 0)
		{
			setAnim(stateTable[3][0]);
			return;
		}

		if (variant == 1)
		{
			setAnim(stateTable[3][1]);
			return;
		}

		if (variant == 2)
			setAnim(stateTable[3][2]);
	}

	private void updateHit()
	{
		// This is the flag updateBehaviour raises on kind-30 actors it reaches. At zero health the
		// monster enters behaviour 4. Otherwise it shows the shared health bar, and pendingCharge
		// picks behaviour 7 over 5.
		if (hasFlag(1074790400))
		{
			if (stats[0] <= 0)
			{
				applyStateAction(4, true);
				if (readAttr(16437) > 0)
					Sprite.hidden = true;
			}
			else
			{
				healthBarTimer = 30;
				if (pendingCharge)
				{
					pendingCharge = false;
					applyStateAction(7, true);
				}
				else
				{
					setState(5);
				}
			}
			// Consumes the flag and resets input bits 4 and 8 for the new behaviour. Losing sight
			// of the player also stops movement.
			clearFlag(1074790400);
			input.clear(4);
			input.set(8);

			if (!canSee(Game.player))
				stop();
		}
	}

	public final void updateBehaviour()
	{
		Entity entity;

		// Animation 4 only waits for completion and then kills, with no movement.
		if (animation == 4)
		{
			if (input.isSet(4))
			{
				kill(false);
			}
			return;
		}

		// With offsets[activeSlot] zero, only the player is checked, and contact or a wall kills
		// this actor. Otherwise every active actor is scanned.
		if (offsets[activeSlot] == 0)
		{
			moveWithCollision();

			if (canAttack(Game.player))
			{
				boolean hurt = Game.player.receiveDamage(stats[4]);
				if (hurt)
				{
					Game.player.setAnim(0);
				}
				kill(false);
			}

			if (hitWall)
			{
				kill(false);
			}
		}
		else
		{
			int i = Game.activeHead;
			while (i != -1)
			{
				entity = Game.actors[i];

				// Advances the linked list before this entity is checked.
				i = Game.nextActor[i];

				if ((EntityTypes.kinds[entity.typeId] == 30)
					&& (entity.animation == 0)
					&& (canAttack(entity)))
				{
					entity.addFlag(1074790400);
				}

				// Damage goes to actors whose type has bit 1, with health left, no stun, the flag
				// raised and reachable by canAttack.
				if (((EntityTypes.typeFlags[entity.typeId] & 1) != 0)
					&& (entity.stats[0] > 0) && (entity.stunTimer <= 0)
					&& (entity.hasFlag(-2147483640))
					&& (canAttack(entity)))
				{
					if (entity.receiveDamage(stats[4]))
					{
						// Below animation 5, the target is reset to animation 0 unless it can be
						// pushed or is pinned. Animations 5 to 10 also clear its charge.
						if (animation < 5
							&& !canPush(entity, 0)
								&& !entity.pinned[0])
						{
							entity.setAnim(0);
						}

						if (animation == 9
							|| animation == 10
							|| ((animation >= 5)
								&& (animation <= 8)))
						{
							entity.setCharge(0);
							entity.setAnim(0);
						}
					}
					// In these animations the first target damaged switches this actor to
					// animation 4 and ends the scan. Animations 5 to 8 keep hitting further
					// actors.
					if (animation < 5
						|| animation == 9
						|| animation == 10)
					{
						setAnim(4);
						break;
					}
				}

			}
		}
		// Animation 8 waits and then kills. Animations 5 to 7 step forward once per completion.
		// Animations 9 and 10 move with collision and end on a wall or edge. Others fly freely,
		// adding acceleration to speed and speed to position.
		if (animation == 8)
		{
			if (input.isSet(4))
				kill(false);
		}
		else if ((animation == 5)
			|| (animation == 6)
			|| (animation == 7))
		{
			if (input.isSet(4))
				setAnim(animation + 1);
		}
		else if ((animation != 9)
			&& (animation != 10))
		{
			speedX += accelX;
			speedY += accelY;

			posX += speedX;
			posY += speedY;
		}
		else
		{
			moveWithCollision();

			if (hitWall || hitEdge)
			{
				setAnim(4);
				return;
			}
		}

		if (pastBounds(10, 20))
		{
			kill(false);
		}
	}

	public final void loadAttributes()
	{
		// Values are shifted into fixed point. For example, attribute 3 becomes 768, which is 3 px
		// per frame.
		stats[4] = readAttr(16399);

		speedY = readAttr(16400) << 8;

		accelY = readAttr(16402) << 8;
	}

	public final void updateDash()
	{
		// When turning while falling, speed is flipped upward with the magnitude of attribute
		// 16400.
		if (turning && speedY > 0)
		{
			speedY = -Math.abs(readAttr(16400) << 8);

			accelY = readAttr(16401) << 8;
		}

		if (speedY <= 0 && animation != 0)
		{
			// speedY is saved and restored around setAnim so the switch keeps the current vertical
			// speed. Animation 1 marks falling and 0 marks rising or still.
			int storedVy = speedY;

			setAnim(0);

			speedY = storedVy;

			accelY = readAttr(16401) << 8;
		}

		if (speedY > 0 && animation != 1)
		{
			int storedVy = speedY;

			setAnim(1);

			speedY = storedVy;

			accelY = readAttr(16401) << 8;
		}

		if (!hasFlag(-2147483520))
		{
			moveWithCollision();
		}

		if (canAttack(Game.player))
		{
			boolean hurt = Game.player.receiveDamage(stats[4]);
			if (hurt)
			{
				Game.player.setAnim(0);
			}
		}
	}

	public final void initStats()
	{
		// Skipped for animation 6, which updateCharge treats as free flight. Other animations get
		// behaviour 0, new hover offsets and 10 of 10 health.
		if (animation != 6)
		{
			short triggerId = readAttr(16410);
			stats[37] = readAttr(16411);
			setStart(triggerId);

			setState(0);
			randomizeOffsets();
			stats[1] = 10;
			stats[0] = 10;
		}
	}

	public final void updateCharge()
	{
		int angle;

		// Flies straight under its own speed and acceleration, and dies on player contact or
		// outside pastBounds(10, 10).
		if (animation == 6)
		{
			speedX += accelX;
			speedY += accelY;

			posX += speedX;
			posY += speedY;

			if (canAttack(Game.player))
			{
				boolean hurt = Game.player.receiveDamage(stats[4]);
				if (hurt)
				{
					Game.player.setAnim(0);
				}
				kill(false);
			}

			if (pastBounds(10, 10))
			{
				kill(false);
			}

		}
		else
		{
			// Hits are handled here instead of in updateHit. Zero health gives behaviour 4 with
			// animation 5, otherwise behaviour 5.
			if (hasFlag(1074790400))
			{
				if (stats[0] <= 0)
				{
					setState(4);
					setAnim(5);
				}
				else
				{
					setState(5);
				}
				clearFlag(1074790400);
			}
			Entity entity = Game.player;
			entity.fillBounds(1, Entity.bounds);

			// The target is the centre of the player's collision frame 1. The hover point is
			// offsets[2] px toward the monster's side and offsets[3] px short of bounds[3]. For
			// example, with offsets[2] 70 and the monster left of the target, hoverX is targetX
			// minus 70 << 8.
			int targetX = (bounds[0] + bounds[2]) / 2 << 8;
			int targetY = (bounds[1] + bounds[3]) / 2 << 8;

			int hoverX = targetX + (((posX <= targetX) ? -offsets[2] : offsets[2]) << 8);
			int hoverY = ((bounds[3] << 8) - (offsets[3] << 8));
			addFlag(-2147483392);
			if (stats[0] > 0)
			{
				applyTarget(entity);
			}

			timer += 1;
			// Far outside the bounds, behaviour and motion are skipped, though timer has already
			// advanced.
			if (pastBounds(80, 80))
			{
				return;
			}

			switch (behaviour)
			{
				case 0:
					int targetDistance = MathUtil.distance(hoverX - posX, hoverY
						- posY);

					int speed = MathUtil.distance(speedX,
						speedY);

					// Flies at 4 px per frame toward the hover point until it is within one step
					// plus 1 px. It halts instead while the player's posY is greater and its
					// speedY is negative.
					if (targetDistance > speed + (1 << 8))
					{
						if ((entity.posY > posY)
							&& (entity.speedY < 0))
						{
							accelX = 0;
							speedX = 0;
							accelY = 0;
							speedY = 0;
						}
						else
						{
							angle = MathUtil.angle(hoverX - posX,
								hoverY - posY);
							speedX = MathUtil.polarX(400
									/ 100,
									angle)
								<< 8;
							speedY = MathUtil.polarY(400
									/ 100,
									angle)
								<< 8;
						}
					}
					else if (entity.stats[0] > 0
						&& timer >= 20)
					{
						setState(9);
						speedY = 0;
						speedX = 0;
						accelY = 0;
						accelX = 0;
					}
					break;

				case 3:
					fillBounds(2, Entity.bounds);

					// A collision frame of zero width or height fires nothing. Otherwise a
					// projectile aims at the target centre at 17 px per frame, with timeLeft 100.
					if ((bounds[0] != bounds[2]) && (bounds[1] != bounds[3]))
					{
						angle = MathUtil.angle(targetX - (bounds[0] << 8), targetY - (bounds[1] << 8));

						Entity newEntity;
						if ((newEntity = spawn(
							readAttr(16438),
								bounds[0] << 8,
								bounds[1] << 8,
								findFreeSlot() == -1)) != null)
						{
							newEntity.speedX = MathUtil.polarX(17, angle)
								<< 8;
							newEntity.speedY = MathUtil.polarY(17, angle)
								<< 8;
							newEntity.timeLeft = 100;
							System.arraycopy(stats, 0, newEntity.stats, 0, stats.length);
							newEntity.stats[6] = 0;
							newEntity.stats[0] = 0;
						}
					}

					// On completion it returns to behaviour 0 with animation 3 and a new hover
					// offset.
					if (input.isSet(4))
					{
						setState(0);
						setAnim(3);
						randomizeOffsets();
					}
					break;

				case 4:
					if (hasFlag(1075838976))
					{
						kill(false);
						return;
					}
					if (input.isSet(4))
					{
						addFlag(1075838976);
						return;
					}
					if (pastBounds(10, 10))
					{
						kill(false);
						return;
					}
					break;

				case 5:
					if (input.isSet(4))
					{
						setState(0);
						setAnim(3);
					}
					break;

				case 9:
					// After timer reaches 15 it starts firing as behaviour 3 with animation 4.
					if (timer >= 15)
					{
						setState(3);
						setAnim(4);
					}
					break;

				default:
					break;
			}

			// Each behaviour except free flight integrates its motion here after its case runs.
			speedX += accelX;
			speedY += accelY;

			posX += speedX;
			posY += speedY;
		}

	}

	public final void randomizeOffsets()
	{
		// Each offset gets a random shift from -20 to 20, so hover distances vary around 70 and
		// 110 px.
		offsets[2] = 70 + MathUtil.random(-20, 20);
		offsets[3] = 110 + MathUtil.random(-20, 20);

	}

	public final void checkCollisions()
	{
		Entity entity;
		for (int i = Game.activeHead; i != -1; i = Game.nextActor[i])
		{
			entity = Game.actors[i];
			// Skips itself and actors without flag 32. canTarget accepts every entity, so
			// onCollide runs once per remaining actor.
			if ((entity == this) || !entity.testFlag(32))
				continue;

			if ((entity != this) && canTarget(entity))
				this.onCollide();
			else if (contactDamage != 0)
				speedX -= contactDamage;
		}
	}

	public final boolean canTarget(Entity entity)
	{
		return true;
	}

	static
	{
		stateTable = new int[][] {
			{4, 5},
			{6},
			{7},
			{8, 9, 10},
			{21, 21},
			{0, 1, 2, 19, 20},
			new int[0],
			{14},
			{19},
			{6},
			{-1},
		};

	}
}
