/**
 * Simulates one car on a tile grid in 10-bit fixed point, where one tile is 24576 position units.
 * update turns speed, heading, stamina and boost into a velocity and moves the car. With
 * fullUpdate it then runs resolveCollision against RaceGame.curMask and updateWaypoint against
 * RaceGame.routeX/routeY, and it records a three-slot history ring. updateAi drives a computer car
 * through setBoosting, applyBrake and setTurnDirection, re-aiming through steerAround on a
 * line-of-sight test. The static finish fields are shared by every car, and applyDifficulty and
 * reset tune or clear the per-car fields.
 */
public final class RacingCar {
	/**
	 * Finish line in tile coordinates; axisIsX picks which coordinate updateWaypoint compares and
	 * positiveDirection picks whether the car must reach it with >= or <=.
	 */
	public static int finishX, finishY;
	public static boolean axisIsX, positiveDirection;

	public int drag = 128;
	public int velX, velY, angularVel;
	/**
	 * Kept in 0..1000 by update; setBoosting only starts a boost at the full 1000.
	 */
	public int stamina = 1000;
	/**
	 * rawX/rawY hold an impulse that halves each update while smoothX/smoothY average toward it,
	 * e.g. rawX 1000, smoothX 0 gives smoothX 500 and rawX 500, then smoothX 500 and rawX 250.
	 */
	public int rawX, rawY, smoothX, smoothY;
	/**
	 * angle rises by angularVel, which drops by 200 each update, so it arcs up and settles back at
	 * 0.
	 */
	public int posX, posY, angle, speed, unusedR;
	public int frame;
	public int heading, headingVel;
	public int maxSpeed = 7168;
	public int steerStep = 25;
	public int brakeLimit = 2048;
	/**
	 * While positive, stamina does not regenerate and the speed cap is lowered.
	 */
	public int recoverTimer = 0;
	public int staminaDrain = 20;
	public int staminaRecover = 20;
	public int targetSpeed;
	public int frameCount = 0;
	public int prevPosX, prevPosY;
	/**
	 * surfaceMode and the anchor tile copy tile/tileX/tileY at the start of a full update, so they
	 * describe where the car stood before this move.
	 */
	public int surfaceMode, tile, tileX, tileY, anchorTileX, anchorTileY;
	public int lapCount = 0;
	public int prevWaypointX, prevWaypointY, waypointIndex, waypointX, waypointY;
	public int targetX, targetY, targetIndex, targetHeading = 0;
	/**
	 * Sampled every fourth update; slot 2 is the oldest sample, which update blends in as slip.
	 */
	public int[] velXHistory = new int[3];
	public int[] velYHistory = new int[3];
	/**
	 * Three-slot rings indexed by historyIndex, written after collision resolution.
	 */
	public int[] posXHistory = new int[3];
	public int[] posYHistory = new int[3];
	public int[] headingHistory = new int[3];
	public int[] frameHistory = new int[3];
	public int[] speedHistory = new int[3];
	public int historyIndex = 0;
	/**
	 * Weights out of 256 for current versus oldest sampled velocity; applyDifficulty keeps their
	 * sum at 256.
	 */
	public int gripMix = 128;
	public int slipMix = 128;
	public boolean nearWaypoint;
	public boolean boosting;
	public boolean collided;
	public int unusedAi;
	public int cooldown = 0;

	public final void update(boolean fullUpdate) {
		frameCount++;
		// Shifts the velocity samples only on every fourth update, so slot 2 lags by roughly eight
		// to twelve updates.
		if ((frameCount & 3) == 0) {
			int i = 3;
			while (--i >= 1) {
				velXHistory[i] = velXHistory[i - 1];
				velYHistory[i] = velYHistory[i - 1];
			}
			velXHistory[0] = velX;
			velYHistory[0] = velY;
		}
		// A random hop starts only on the ground above 80% of maxSpeed; boosting lowers the random
		// threshold and raises the hop.
		if (angle <= 0 && speed > (maxSpeed * 8) / 10 && RaceGame.random(100) > (boosting ? 75 : 90)) {
			angularVel = boosting ? 300 : 200;
		}
		if (cooldown > 0) {
			cooldown--;
		}
		// Addition binds tighter than the shift, so this is (rawX + smoothX) / 2.
		smoothX = rawX + smoothX >> 1;
		smoothY = rawY + smoothY >> 1;
		rawX >>= 1;
		rawY >>= 1;
		// The previous position is saved first so resolveCollision can slide or roll back from it.
		prevPosX = posX;
		prevPosY = posY;
		posX += velX + smoothX;
		posY += velY + smoothY;
		angle += angularVel;
		angularVel -= 200;
		if (angle < 0) {
			angularVel = 0;
			angle = 0;
		}
		// Wraps heading by one full turn of 1024 units.
		heading += headingVel;
		if (heading < 0) {
			heading = 1024 + heading;
		} else if (heading > 1024) {
			heading -= 1024;
		}
		// headingVel is quartered and anything below 10 is cleared, e.g. 25 adds 25 now, becomes
		// 6, then 0, so a turn lasts one update unless set again.
		headingVel >>= 2;
		if (headingVel < 10) {
			headingVel = 0;
		}
		int sector;
		// 1024 / 21 gives sectors 0..48; pairs of sectors map to 24 direction frames, with sectors
		// 0, 48 and frame 24 folded to 0, e.g. heading 512 gives sector 24 and frame 12.
		if ((sector = heading / 21) < 0) {
			sector += 48;
		}
		frame = (sector <= 0 || sector >= 48) ? 0 : sector + 1 >> 1;
		if (frame == 24) {
			frame = 0;
		}
		// Acceleration is drag per update, doubled while boosting.
		targetSpeed += drag;
		if (recoverTimer > 0) {
			recoverTimer--;
		}
		if (boosting) {
			stamina -= staminaDrain;
			targetSpeed += drag;
		} else if (recoverTimer <= 0) {
			stamina += staminaRecover;
		}
		// Running out of stamina ends the boost and starts a five-update recovery.
		if (stamina < 0) {
			boosting = false;
			stamina = 0;
			recoverTimer = 5;
		} else if (stamina > 1000) {
			stamina = 1000;
		}
		// Cap offset example with maxSpeed 7168 and brakeLimit 2048: boosting 9216, recovering
		// 6144, regenerating 6486, full stamina 7168.
		int max = 0;
		if (recoverTimer > 0) {
			max = -(brakeLimit >> 1);
		} else if (boosting) {
			max = brakeLimit;
		} else if (stamina < 1000) {
			max = -(brakeLimit / 3);
		}
		if (targetSpeed > maxSpeed + max) {
			targetSpeed = maxSpeed + max;
		}
		// speed closes half the gap to targetSpeed each update.
		speed = targetSpeed + speed >> 1;
		// The sin/cos product is shifted right 10 to drop the fixed-point scale.
		velX = RaceGame.sin(heading) * speed >> 10;
		velY = -(RaceGame.cos(heading) * speed) >> 10;
		// With gripMix 128 the result is half current velocity and half the oldest sample.
		velX = velX * gripMix + RacingCar.this.velXHistory[2] * slipMix >> 8;
		velY = velY * gripMix + RacingCar.this.velYHistory[2] * slipMix >> 8;
		if (fullUpdate) {
			RacingCar.this.surfaceMode = RacingCar.this.tile;
			RacingCar.this.anchorTileX = RacingCar.this.tileX;
			RacingCar.this.anchorTileY = RacingCar.this.tileY;
			resolveCollision();
			updateWaypoint();
		}
		// Advances the ring before writing, so historyIndex always names the newest entry.
		RacingCar.this.historyIndex = (RacingCar.this.historyIndex + 1) % 3;
		RacingCar.this.posXHistory[RacingCar.this.historyIndex] = posX;
		RacingCar.this.posYHistory[RacingCar.this.historyIndex] = posY;
		RacingCar.this.headingHistory[RacingCar.this.historyIndex] = heading;
		RacingCar.this.frameHistory[RacingCar.this.historyIndex] = frame << 1;
		RacingCar.this.speedHistory[RacingCar.this.historyIndex] = speed;
	}

	// Tiles are 24 units wide in 10-bit fixed point (24576 = 24 << 10).
	// Surface modes 2..5 are diagonal tiles: the car slides along the edge
	// with half of the blocked step.
	private void resolveCollision() {
		// Direction flags compare against prevPos, so they reflect this update's move only.
		collided = false;
		boolean movedLeft = prevPosX > posX;
		boolean movedUp = prevPosY > posY;
		if (surfaceMode != 0) {
			if (surfaceMode != 1) {
				// fastX decides which axis keeps its halved step when sliding along a diagonal.
				boolean fastX = Math.abs(velX) > Math.abs(velY);
				// Whole-unit offset of the car inside its anchor tile, normally 0..23.
				int localX = (posX >> 10) - (RacingCar.this.anchorTileX * 24);
				int localY = (posY >> 10) - (RacingCar.this.anchorTileY * 24);
				if (surfaceMode == 2) {
					// Mode 2 blocks where localX + localY < 27; the slide puts the car on the line
					// x + y = 24576 from the tile origin, e.g. y offset 9216 gives x offset 15360.
					if (localX + localY < 27) {
						if (fastX) {
							if (!movedLeft) {
								if (movedUp) {
									posY = prevPosY + (velY >> 1);
									posX = 24576 - (posY - anchorTileY * 24576) + anchorTileX * 24576;
									collided = true;
								}
							} else {
								posX = prevPosX + (velX >> 1);
								posY = 24576 - (posX - anchorTileX * 24576) + anchorTileY * 24576;
								collided = true;
							}
						} else if (movedUp) {
							posY = prevPosY + (velY >> 1);
							posX = 24576 - (posY - anchorTileY * 24576) + anchorTileX * 24576;
							collided = true;
						} else if (movedLeft) {
							posX = prevPosX + (velX >> 1);
							posY = 24576 - (posX - anchorTileX * 24576) + anchorTileY * 24576;
							collided = true;
						}
					}
				} else if (surfaceMode == 3) {
					// Modes 3 and 4 slide onto the main diagonal, where the x and y offsets are
					// equal; they differ in which side of it is blocked.
					if (localX > localY - 3) {
						if (fastX) {
							if (!movedLeft) {
								posX = prevPosX + (velX >> 1);
								posY = posX - anchorTileX * 24576 + anchorTileY * 24576;
								collided = true;
							} else if (movedUp) {
								posY = prevPosY + (velY >> 1);
								posX = posY - anchorTileY * 24576 + anchorTileX * 24576;
								collided = true;
							}
						} else if (movedUp) {
							posY = prevPosY + (velY >> 1);
							posX = posY - anchorTileY * 24576 + anchorTileX * 24576;
							collided = true;
						} else if (!movedLeft) {
							posX = prevPosX + (velX >> 1);
							posY = posX - anchorTileX * 24576 + anchorTileY * 24576;
							collided = true;
						}
					}
				} else if (surfaceMode == 4) {
					if (localX < localY - 3) {
						if (fastX) {
							if (movedLeft) {
								posX = prevPosX + (velX >> 1);
								posY = posX - anchorTileX * 24576 + anchorTileY * 24576;
								collided = true;
							} else if (!movedUp) {
								posY = prevPosY + (velY >> 1);
								posX = posY - anchorTileY * 24576 + anchorTileX * 24576;
								collided = true;
							}
						} else if (!movedUp) {
							posY = prevPosY + (velY >> 1);
							posX = posY - anchorTileY * 24576 + anchorTileX * 24576;
							collided = true;
						} else if (movedLeft) {
							posX = prevPosX + (velX >> 1);
							posY = posX - anchorTileX * 24576 + anchorTileY * 24576;
							collided = true;
						}
					}
				} else if (surfaceMode == 5 && localX + localY > 27) {
					if (fastX) {
						if (movedLeft) {
							if (!movedUp) {
								posY = prevPosY + (velY >> 1);
								posX = 24576 - (posY - anchorTileY * 24576) + anchorTileX * 24576;
								collided = true;
							}
						} else {
							posX = prevPosX + (velX >> 1);
							posY = 24576 - (posX - anchorTileX * 24576) + anchorTileY * 24576;
							collided = true;
						}
					} else if (!movedUp) {
						posY = prevPosY + (velY >> 1);
						posX = 24576 - (posY - anchorTileY * 24576) + anchorTileX * 24576;
						collided = true;
					} else if (!movedLeft) {
						posX = prevPosX + (velX >> 1);
						posY = 24576 - (posX - anchorTileX * 24576) + anchorTileY * 24576;
						collided = true;
					}
				}
			}
		}
		// Integer division truncates toward zero, so negative positions are caught by negX/negY
		// rather than by the tile index.
		tileX = posX / 24576;
		tileY = posY / 24576;
		boolean negX = posX < 0;
		boolean negY = posY < 0;
		boolean pastX = tileX >= RaceGame.curW;
		boolean pastY = tileY >= RaceGame.curH;
		if (!negX && !negY && !pastX && !pastY) {
			// curMask is row-major with width curW; value 1 is solid.
			tile = RaceGame.curMask[tileY * RaceGame.curW + tileX];
			if (tile == 1) {
				collided = true;
				// If the anchor row at the new column is open, only the Y move is blocked, so posY
				// snaps inside the anchor row, 1 unit in or 23553 units in when moving down.
				if (RaceGame.curMask[RacingCar.this.anchorTileY * RaceGame.curW + tileX] != 1) {
					posY = (RacingCar.this.anchorTileY * 24576) + 1;
					if (!movedUp) {
						posY += 23552;
					}
				} else if (RaceGame.curMask[tileY * RaceGame.curW + RacingCar.this.anchorTileX] != 1) {
					posX = (RacingCar.this.anchorTileX * 24576) + 1;
					if (!movedLeft) {
						posX += 23552;
					}
				} else {
					// Both axes blocked: the move is undone.
					posX = prevPosX;
					posY = prevPosY;
				}
				tileX = posX / 24576;
				tileY = posY / 24576;
				tile = RaceGame.curMask[tileY * RaceGame.curW + tileX];
			}
		} else {
			// Off the map each offending coordinate is clamped to the edge, curW * 24576 - 1 being
			// the last unit inside.
			if (negX) {
				posX = 0;
			}
			if (pastX) {
				posX = RaceGame.curW * 24576 - 1;
			}
			if (negY) {
				posY = 0;
			}
			if (pastY) {
				posY = RaceGame.curH * 24576 - 1;
			}
			tileX = posX / 24576;
			tileY = posY / 24576;
			tile = RaceGame.curMask[tileY * RaceGame.curW + tileX];
		}
		// Collisions only slow the car when targetSpeed is above half of maxSpeed.
		if (collided && targetSpeed > maxSpeed >> 1) {
			targetSpeed -= drag << 1;
		}
	}

	/**
	 * Each call removes 2.5 × drag, twice that while boosting, e.g. drag 128 gives -320 or -640;
	 * the floor of -256 allows slight reverse.
	 */
	public final void applyBrake() {
		targetSpeed -= (drag * 5) / 2;
		if (boosting) {
			targetSpeed -= (drag * 5) / 2;
		}
		if (targetSpeed < -256) {
			targetSpeed = -256;
		}
	}

	/**
	 * reverse gives a negative headingVel, which lowers heading.
	 */
	public final void setTurnDirection(boolean reverse) {
		headingVel = reverse ? -steerStep : steerStep;
	}

	/**
	 * A boost can start only at full stamina, but once boosting any call may switch it.
	 */
	public final void setBoosting(boolean enable) {
		if (boosting || stamina >= 1000) {
			boosting = enable;
		}
	}

	// Computer-driven steering: heads for the current target waypoint
	// (1024 heading units per full turn) and picks the next one when close.
	public final void updateAi() {
		// Every 16 updates a random draw may start a boost.
		if ((frameCount & 0xf) == 0 && !boosting && RaceGame.random(100) > 75) {
			setBoosting(true);
		}
		// The target heading is recomputed every eighth update only.
		if ((frameCount & 7) == 0) {
			targetHeading = steerAround(targetX, targetY);
		}
		int diff;
		// Steering is skipped within 25 units; beyond a quarter turn (256) the car also brakes if
		// faster than half maxSpeed.
		if ((diff = angleDiff(targetHeading, heading)) > 25) {
			if (diff > 256 && targetSpeed > maxSpeed >> 1) {
				applyBrake();
			}
			// Quadrant table for the shorter way round, e.g. heading 100 and target 900 give true,
			// so heading decreases through 0 (124 units instead of 800).
			if (heading < 256) {
				if (targetHeading < 256) {
					setTurnDirection(heading > targetHeading);
				} else if (targetHeading >= 512) {
					if (targetHeading < 768) {
						setTurnDirection(targetHeading - heading > 512);
					} else {
						setTurnDirection(true);
					}
				} else {
					setTurnDirection(false);
				}
			} else if (heading < 512) {
				if (targetHeading < 256) {
					setTurnDirection(true);
				} else if (targetHeading < 512) {
					setTurnDirection(heading > targetHeading);
				} else if (targetHeading >= 768) {
					setTurnDirection(targetHeading - heading > 512);
				} else {
					setTurnDirection(false);
				}
			} else if (heading < 768) {
				if (targetHeading < 256) {
					setTurnDirection(heading - targetHeading < 512);
				} else if (targetHeading < 512) {
					setTurnDirection(true);
				} else if (targetHeading < 768) {
					setTurnDirection(heading > targetHeading);
				} else {
					setTurnDirection(false);
				}
			} else if (targetHeading < 256) {
				setTurnDirection(false);
			} else if (targetHeading < 512) {
				setTurnDirection(heading - targetHeading < 512);
			} else if (targetHeading < 768) {
				setTurnDirection(true);
			} else {
				setTurnDirection(heading > targetHeading);
			}
		}
		// Every other update, arrival is a target within 5 tiles (distance squared at most 25).
		if ((frameCount & 1) == 0) {
			int dx = tileX - targetX;
			int dy = tileY - targetY;
			if (dx * dx + dy * dy <= 25) {
				int prev = targetIndex;
				int next;
				// Odd slots advance by 2; even slots advance by random(2) + 2, and an odd result
				// is pulled back one when prev > 2 and the slot two below exists.
				if ((targetIndex & 1) == 1) {
					next = targetIndex + 2;
				} else if (((next = targetIndex + RaceGame.random(2) + 2) & 1) == 1 && prev > 2
						&& RaceGame.routeX[next - 2] != -1) {
					next--;
				}
				// Past routeEnd the target wraps to slot 1, or to slot 0 when slot 1 is absent
				// (-1).
				if (next > RaceGame.routeEnd) {
					next = 1;
					if (RaceGame.routeX[1] == -1) {
						next = 0;
					}
				}
				// An absent slot falls back to the one before it.
				if (RaceGame.routeX[next] == -1) {
					next--;
				}
				targetIndex = next;
				targetX = RaceGame.routeX[targetIndex];
				targetY = RaceGame.routeY[targetIndex];
			}
		}
	}

	/**
	 * Shortest angular distance in 0..512, e.g. a 10 and b 1000 give -990, then 34.
	 */
	private static int angleDiff(int a, int b) {
		if ((a = a - b) > 1024) {
			a -= 1024;
		}
		if (a < 0) {
			a += 1024;
		}
		if (a > 512) {
			a = 1024 - a;
		}
		return a;
	}

	/**
	 * Bearing is quantized from the slope |dy × 100 / dx| into 64-unit steps, e.g. dx 4 and dy 1
	 * give s 25, slope 256 and bearing 768.
	 */
	private static int angleTo(int x0, int y0, int x1, int y1) {
		int dx = x1 - x0;
		int dy = y1 - y0;
		boolean east = dx > 0;
		boolean south = dy > 0;
		int bearing = 0;
		int slope = 0;
		// dx is forced to 1 after east is taken, so a vertical line avoids division by zero and
		// reads as not east.
		if (dx == 0) {
			dx = 1;
		}
		int s = Math.abs((dy * 100) / dx);
		if (s > 400) {
			slope = 0;
		} else if (s > 150) {
			slope = 64;
		} else if (s > 75) {
			slope = 128;
		} else if (s > 25) {
			slope = 192;
		} else {
			slope = 256;
		}
		if (east) {
			bearing = south ? (1024 - slope) : (512 + slope);
		} else {
			bearing = south ? slope : (512 - slope);
		}
		return bearing;
	}

	/**
	 * Steps along the longer axis from the lower end, excluding the far endpoint, and reports any
	 * non-zero mask cell; equal endpoints run no steps and return false.
	 */
	private static boolean lineBlocked(int x0, int y0, int x1, int y1) {
		if (Math.abs(x0 - x1) > Math.abs(y0 - y1)) {
			if (x0 > x1) {
				int t = x0;
				x0 = x1;
				x1 = t;
				t = y0;
				y0 = y1;
				y1 = t;
			}
			int dx = x1 - x0;
			int dy = y1 - y0;
			int i = x0;
			while (i < x1) {
				int j = (i - x0) * dy / dx + y0;
				if (RaceGame.curMask[i + j * RaceGame.curW] != 0) {
					return true;
				}
				i++;
			}
		} else {
			if (y0 > y1) {
				int t = x0;
				x0 = x1;
				x1 = t;
				t = y0;
				y0 = y1;
				y1 = t;
			}
			int dx = x1 - x0;
			int dy = y1 - y0;
			int i = y0;
			while (i < y1) {
				int j = (i - y0) * dx / dy + x0;
				if (RaceGame.curMask[j + i * RaceGame.curW] != 0) {
					return true;
				}
				i++;
			}
		}
		return false;
	}

	/**
	 * Aims at a point one third of the way to the target, e.g. car tile 0 and target 30 give 10.
	 */
	private int steerAround(int x, int y) {
		int wx = (x + tileX * 2) / 3;
		int wy = (y + tileY * 2) / 3;
		int distSq = (wx - tileX) * (wx - tileX) + (wy - tileY) * (wy - tileY);
		// A far point with clear sight gets level-based jitter of ±3, ±2 or ±1 tiles, then is
		// clamped to the map; other levels get none.
		if (distSq > 32) {
			if (!lineBlocked(tileX, tileY, wx, wy)) {
				switch (PowerboatGame.levelIndex) {
				case 0:
					wx += RaceGame.random(7) - 3;
					wy += RaceGame.random(7) - 3;
					break;
				case 1:
					wx += RaceGame.random(5) - 2;
					wy += RaceGame.random(5) - 2;
					break;
				case 2:
					wx += RaceGame.random(3) - 1;
					wy += RaceGame.random(3) - 1;
					break;
				}
				if (wy < 0) {
					wy = 0;
				} else if (wy >= RaceGame.curH) {
					wy = RaceGame.curH - 1;
				}
				if (wx < 0) {
					wx = 0;
				} else if (wx >= RaceGame.curW) {
					wx = RaceGame.curW - 1;
				}
			}
		}
		// The axis to search is picked at random, weighted by the distance along each axis.
		if (RaceGame.random(Math.abs(tileX - wx) + 2) > RaceGame.random(Math.abs(tileY - wy) + 2)) {
			int saved = wy;
			int down = saved;
			// Each search moves one tile at a time until the line is clear, and -1 marks running
			// off the map.
			while (lineBlocked(tileX, tileY, wx, down)) {
				down++;
				if (down >= RaceGame.curH) {
					down = -1;
					break;
				}
			}
			int up = saved;
			while (lineBlocked(tileX, tileY, wx, up)) {
				up--;
				if (up < 0) {
					up = -1;
					break;
				}
			}
			// The nearer clear side wins, ties going down or right; if both searches fail the
			// point is kept.
			if (down == -1 || up == -1) {
				if (down != -1) {
					wy = down;
				} else if (up != -1) {
					wy = up;
				}
			} else if (Math.abs(saved - down) > Math.abs(saved - up)) {
				wy = up;
			} else {
				wy = down;
			}
		} else {
			int saved = wx;
			int right = saved;
			while (lineBlocked(tileX, tileY, right, wy)) {
				right++;
				if (right >= RaceGame.curW) {
					right = -1;
					break;
				}
			}
			int left = saved;
			while (lineBlocked(tileX, tileY, left, wy)) {
				left--;
				if (left < 0) {
					left = -1;
					break;
				}
			}
			if (right == -1 || left == -1) {
				if (right != -1) {
					wx = right;
				} else if (left != -1) {
					wx = left;
				}
			} else if (Math.abs(saved - right) > Math.abs(saved - left)) {
				wx = left;
			} else {
				wx = right;
			}
		}
		return angleTo(wx, wy, tileX, tileY);
	}

	/**
	 * Once nearWaypoint is armed, reaching the finish coordinate counts a lap and disarms it.
	 */
	public final void updateWaypoint() {
		boolean crossed = false;
		if (nearWaypoint) {
			crossed = axisIsX ? (positiveDirection ? tileX >= finishX : tileX <= finishX)
					: (positiveDirection ? tileY >= finishY : tileY <= finishY);
			if (crossed) {
				lapCount++;
				nearWaypoint = false;
			}
		}
		if ((RacingCar.this.frameCount & 3) == 0) {
			// The next even slot after the current pair; wrapping past routeEnd to slot 0 sets
			// crossed, and reaching slot 0 arms nearWaypoint.
			int i = (RacingCar.this.waypointIndex >> 1 << 1) + 2;
			crossed = false;
			if (i > RaceGame.routeEnd) {
				i = 0;
				crossed = true;
			}
			byte sx = RaceGame.routeX[i];
			byte sy = RaceGame.routeY[i];
			int dx = RacingCar.this.tileX - sx;
			int dy = RacingCar.this.tileY - sy;
			// Within 10 tiles (distance squared under 100) of a present slot, the car advances to
			// it; otherwise the paired odd slot is tried if present.
			if (dx * dx + dy * dy < 100 && sx != -1) {
				RacingCar.this.prevWaypointX = RacingCar.this.waypointX;
				RacingCar.this.prevWaypointY = RacingCar.this.waypointY;
				RacingCar.this.waypointIndex = i;
				RacingCar.this.waypointX = RaceGame.routeX[RacingCar.this.waypointIndex];
				RacingCar.this.waypointY = RaceGame.routeY[RacingCar.this.waypointIndex];
				if (crossed) {
					nearWaypoint = true;
				}
			} else {
				i++;
				if (RaceGame.routeX[i] == -1) {
					return;
				}
				sx = RaceGame.routeX[i];
				sy = RaceGame.routeY[i];
				dx = RacingCar.this.tileX - sx;
				dy = RacingCar.this.tileY - sy;
				if (dx * dx + dy * dy < 100) {
					RacingCar.this.prevWaypointX = RacingCar.this.waypointX;
					RacingCar.this.prevWaypointY = RacingCar.this.waypointY;
					RacingCar.this.waypointIndex = i;
					RacingCar.this.waypointX = RaceGame.routeX[RacingCar.this.waypointIndex];
					RacingCar.this.waypointY = RaceGame.routeY[RacingCar.this.waypointIndex];
					if (crossed) {
						nearWaypoint = true;
					}
				}
			}
		}
	}

	/**
	 * Squared tile distance to the next even slot, or to its odd partner when that exists and is
	 * nearer.
	 */
	public static int waypointDistSq(RacingCar c) {
		int i = (c.waypointIndex >> 1 << 1) + 2;
		if (i > RaceGame.routeEnd) {
			i = 0;
		}
		byte sx = RaceGame.routeX[i];
		byte sy = RaceGame.routeY[i];
		int dx = c.tileX - sx;
		int dy = c.tileY - sy;
		int distSq = dx * dx + dy * dy;
		sx = RaceGame.routeX[i + 1];
		sy = RaceGame.routeY[i + 1];
		if (sx != -1 && sy != -1) {
			dx = c.tileX - sx;
			dy = c.tileY - sy;
			return Math.min(distSq, dx * dx + dy * dy);
		}
		return distSq;
	}

	/**
	 * With all ratings 0 on level 0, this gives drag 256, maxSpeed 10137, steerStep 29,
	 * brakeLimit 2867 and gripMix 95. staminaDrain reaches 0 at turboRating 10.
	 */
	public static void applyDifficulty(RacingCar c, int speedRating, int turningRating, int turboRating) {
		c.drag = 256 + speedRating * 12;
		c.maxSpeed = 9216 + speedRating * 640;
		// Level scaling is (40 + 2 × level) / 40, e.g. level 1 multiplies by 42/40.
		c.maxSpeed = c.maxSpeed * (40 + (PowerboatGame.levelIndex << 1)) / 40;
		c.steerStep = 1024 / (35 + turningRating * 3);
		c.staminaRecover = 15 + turboRating * 2;
		// 40 / 2 is 20, so turboRating 3 gives drain 14 and recover 21.
		c.staminaDrain = 40 / 2 - turboRating * 2;
		c.brakeLimit = 2048 * (100 + turboRating * 5) / 100;
		c.gripMix = 95 + (speedRating + turningRating + turboRating) * 6;
		// Capping gripMix at 192 keeps slipMix at least 64.
		if (c.gripMix > 192) {
			c.gripMix = 192;
		}
		c.slipMix = 256 - c.gripMix;
		c.maxSpeed = c.maxSpeed * 11 / 10;
		c.drag = c.drag * 10 / 10;
		c.brakeLimit = c.brakeLimit * 14 / 10;
	}

	/**
	 * Clears lap, boost and steering state and replaces the velocity samples; position, tile,
	 * waypoint and tuning fields are kept.
	 */
	public final void reset() {
		cooldown = 0;
		nearWaypoint = false;
		lapCount = 0;
		targetSpeed = 0;
		boosting = false;
		heading = 0;
		headingVel = 0;
		stamina = 1000;
		rawX = 0;
		rawY = 0;
		velXHistory = new int[3];
		velYHistory = new int[3];
	}
}
