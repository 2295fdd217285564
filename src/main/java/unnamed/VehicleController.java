package unnamed;

/**
 * A vehicle body together with a second mesh that follows it along a
 * {@link TrackCurve}.
 */
public final class VehicleController extends VehicleBase {

	private PolygonMesh riderMesh;

	// Impulses applied to the rider mesh during the first frames of a crash,
	// stored as (joint, x, y). The fixed seed makes them the same every run.
	private static int[] noiseTable = new int[32 * 3];

	private Point pos = new Point();
	private Point anchor = new Point();

	static {
		// the impulse range shrinks by NOISE_STEP with every entry
		final int NOISE_BASE = 5_000,
				NOISE_STEP =   110;

		int Y, X;
		// Reseeding happens once, when the class loads. The range runs from 5000 down to 5000 - 31
		// * 110 = 1590 for the last entry.
		MathUtil.setSeed(4711L);
		int rel = NOISE_BASE;
		for (int i = 0; i < 32; i++, rel -= NOISE_STEP) {
			int t = MathUtil.random(0, 18);
			X = MathUtil.random(-rel, rel);
			Y = MathUtil.random(-rel, rel);
			noiseTable[i * 3    ] = t;
			noiseTable[i * 3 + 1] = X;
			noiseTable[i * 3 + 2] = Y;
		}
	}

	public VehicleController() {}

	/**
	 * Construct a VehicleController and load its meshes.
	 * @param cnt    unused
	 * @param vehicle     vehicle type
	 * @param rider     rider type
	 */
	public VehicleController(int cnt, int vehicle, int rider) {
		this.body = vehicle;
		this.rider = rider;
		setType(vehicle);
		// Mesh ids come from DataStore tables 188 and 190, keyed by vehicle and rider type.
		this.bodyMeshId = DataStore.getValue(188, vehicle, 1);
		this.riderMeshId = DataStore.getValue(190, rider, 0);
		initMeshes(0, this.bodyMeshId, this.riderMeshId);
	}

	public final void loadState(byte[] jd, int mass){
		readRecording(jd);
		// The meshes are rebuilt after the recording is read, with mass stored as the body index.
		initMeshes(mass, bodyMeshId, riderMeshId);
	}

	private void initMeshes(int bodyIndex, int bodyMeshId, int riderMeshId) {
		final int
				COLLISION_GROUP_BASE = 205,
				COLLIDES_WITH_GROUP = 1;

		// Both meshes share collision group base 205; only the rider mesh gets collides-with group
		// 1.
		this.mesh = new PolygonMesh(COLLISION_GROUP_BASE,
				0, bodyMeshId, 0);
		riderMesh = new PolygonMesh(COLLISION_GROUP_BASE,
				1, riderMeshId, COLLIDES_WITH_GROUP);

		// Entry 0 of parameter block 7 of both meshes holds the body index.
		int[] geometry = this.mesh.getParams(7);
		geometry[0] = bodyIndex;
		geometry = riderMesh.getParams(7);
		geometry[0] = bodyIndex;
	}

	/**
	 * Tilts the body to the slope of the track under it and limits its
	 * velocity.
	 *
	 * @param curve the track
	 */
	public final void alignToTrack(TrackCurve curve) {
		if (this.mesh.isActive()) {
			Point    channel0, normal;
			Point       r;
			// Every Point.obtain is matched by a Point.recycle before the method returns; recycle
			// takes no argument, so the counts must agree.
			channel0      = Point.obtain();
			normal = Point.obtain();
			normal.copyFrom(this.mesh.getUp());
			normal.perp();
			this.mesh.getCenter(channel0);
			r = Point.obtain();

			// direction of the track segment under the body, flat while flying
			if (!this.isFlying()) {
				int x = channel0.x;
				int rows = curve.count - 1;
				int[] data = curve.table;
				int left, right;

				left = curve.findSegment(x);
				if (left < 0) {
					left = 0;
				}

				if (left >= rows) {
					left = rows - 1;
				}

				right = left + 1;
				if (right > rows) {
					right = rows;
				}

				int l1 = left  << 1;
				int l2 = right << 1;

				r.set(data[l2] - data[l1],
						data[l2 + 1]       - data[l1 + 1]);
				r.unit();
			} else {
				// 0x0400 is 1.0 in 10 bit fixed point: a flat direction.
				r.set(0x0400, 0);
			}

			// channel0 is reused to hold the direction; the tilt is the negated angle between it
			// and the perpendicular of the body's up vector.
			channel0.set(r.x, r.y);
			this.setTilt(-channel0.angleTo(normal));

			Point.recycle();
			Point.recycle();
			Point.recycle();

			this.mesh.setSimulating(true);

			// clamp the velocity
			if(this.isBraking() || this.isBlocked()){
				Point velocity = Point.obtain();
				this.mesh.getVelocity(velocity);
				// While braking or blocked, speeds above 256 lose 128 per call.
				if(velocity.length() > 256){
					velocity.lengthen(-128);
					this.mesh.setVelocity(velocity);
				}
				Point.recycle();
			}
			this.setFlag(16);
		}
	}

    protected final void sendCommand() {
		this.mesh.putPoint(5, anchor);
	}

	public final void queryWorld(int n, Point out) {
		this.mesh.getPoint(n, out);
	}

	/**
	 * Sets the visibility of both meshes.
	 *
	 * @param visible
	 *            visible flag
	 */
	public final void setVisible(boolean visible) {
		this.visible = visible;

		this.mesh.setVisible(visible);
		riderMesh.setVisible(visible);
	}

	public final void tick(TrackCurve curve) {

		this.mesh.update();
		// A replay takes priority over a live controller.
		if (replay != null) {
			stepReplay();
		} else if (controller != null) {
			stepController();
		}
		applyInput(pendingInput);

		int touching = riderMesh.pollFinishedAnimation();
		// A result of 2 is treated like no finished animation.
		if (touching == 2) {
			touching = -1;
		}

		if (touching >= 0) {
			if ((moveFlags & 2) != 0) {
				cancelMove();
			}
			currentMove = -1;
			moveFlags = 0;
			// A finished move matching the current target counts it off; targetIndex cycles
			// through the three pendingTargets.
			if (touching == this.pendingTargets[targetIndex]) {
				targetsLeft--;
				if (++targetIndex >= 3) {
					targetIndex = 0;
				}
			}
		}

		if (state == 0 && currentMove < 0) {
			if (tryStartTarget()) {
				setState(1);
			}
		}

		if (state == 0) {
			steer();

            if (curve  != null) {
                checkCrash(curve);
            }


		} else if (state == 1) {
			if (touching >= 0) {
				if (!tryStartTarget()) {
	                    setState(0);
	                } else {
						holdPosition();
						riderMesh.update();
				}
			} else {
				holdPosition();
				riderMesh.update();
			}
			if (curve  != null) {
                checkCrash(curve);
            }

		} else if (state == 2) {
			int inst;
			// crash impulses for the first frames
			if ((inst = (tickCount - crashTick) >> 1) < 32) {
				Point        bearing;
				bearing = Point.obtain();
				inst            *= 3;
				int joint = noiseTable[inst];
				bearing.x      = noiseTable[inst + 1];
				bearing.y    = noiseTable[inst + 2];
				riderMesh.applyImpulse(joint, bearing);
				Point.recycle();
			}

			riderMesh.stepFall();
            riderMesh.update();
			riderMesh.stepFall();
		}

		if (controller == null) {
			// Without a controller, input lasts only one tick.
			pendingInput = 0;
		}

		farFromTrack = false;
		if (this.mesh.isActive() && curve != null) {
			Point        n;
			n = this  .mesh.getPosition();
            // True when the track height exceeds the body y by more than 40000; farTicks counts
            // consecutive ticks of this.
            farFromTrack = curve  .interpolate(n.x) - n.y > 40000;
        }

		updateState();
		if (state < 2) {
			if (hasFlag(1024)) {
				nextItemPage();
			}

			if (!isSettled()) {
				settle();
			}

			if (!isGripping() && isBraking() && !isBlocked()) {
				final Point v;
				v = Point.obtain();
				this.mesh.getPoint(5, v);
				gripX = v.x;
				Point.recycle();
			}

			if (isGripping()) {
				if (!isBraking() || isBlocked()) {
					gripX = 0;
				}
			}
		}

		trick = DataStore.getEntry(172, 2, riderMesh.getAnimation());

		postUpdate();

        if (farFromTrack) {
            farTicks++;
        } else {
            farTicks = 0;
        }

		if (!finished) {
			rideTicks++;
		}

		tickCount++;
	}

	/**
	 * Starts the next queued move, if any.
	 *
	 * @return true if a move was started
	 */
	private boolean tryStartTarget() {
		int           inst;
		// queueIndex advances even for moves of 16 or more, so such entries are skipped, not
		// retried. True is returned only when the move has a trick entry.
		if (hasQueuedMove() && (inst = this.moveQueue[queueIndex++]) < 16) {
			currentMove = inst;
			moveFlags  = DataStore.getValue(171, currentMove, 5);
			trick = DataStore.getEntry(172, 2, currentMove);
			riderMesh.setAnimation(currentMove);
			onMoveStarted();
			if (trick >= 0) {
				useTrick();
			}

			if (trick >= 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Crashes the vehicle when the rider mesh crosses the track or the body
	 * touches something during a move.
	 *
	 * @param curve the track
	 */
    private void checkCrash(TrackCurve curve) {
		// Moves with bit 1 or 2 in moveFlags skip this check. Otherwise the vehicle crashes when
		// joint 1 has a larger y than both the curve and the body position.
		if ((moveFlags & 3) == 0) {
			final Point head;
			head = Point.obtain();
			riderMesh.getJoint(1, head);
			if (curve      .interpolate(head.x) < head.y) {
				final Point    pos;
				pos = this.mesh   .getPosition();
				if (head.y > pos.y) {
					crash();
				}
			}
			Point.recycle();
		}

		int[] geometry;
        // During a move, contacts 3 and 4 crash the vehicle only while the animation time is below
        // 900.
        if (!finished && state == 1
				&& (riderMesh.getAnimation()) >= 0
                &&     (riderMesh.getAnimationTime()) < 900) {
			if (((geometry = this.mesh.getContacts())[3] > 0
                    || geometry[4] > 0)) {
				crash();
			}
		}
	}

	/**
	 * Picks the rider mesh animation from the body speed and keeps the rider
	 * mesh on the body.
	 */
	private void steer() {
		int           inst;
		if ((inst = (riderMesh.getAnimation())) < 0
				|| inst == 2 || inst == 1) {

			int      y;
			if ((y = this.mesh.getSpeed()) <= 3000
					&&  canPedal()) {
				// The pedalling rate scales with speed as a 10 bit fraction: speed 1500 gives 512,
				// half rate.
				y  = ((y) << 10) / 3000;
				riderMesh.setAnimation(1);
				riderMesh.setAnimationSpeed(y);
			}

			else {
				riderMesh.setAnimation(2);
				y  = effort / 2 + 512;
				riderMesh.setAnimationSpeed(y);
			}
		}

		holdPosition();
		riderMesh.update();
	}

	/**
	 * Moves the rider mesh along with the body unless the current move
	 * releases it.
	 */
	private void holdPosition() {
        // Bits 1 and 4 of moveFlags release the rider mesh from the body.
        if ((moveFlags & 5) == 0) {
			final Point location;
			location = Point.obtain();
			this  .mesh.getCenter(location);
			riderMesh.follow(location, this  .mesh.getUp());
			Point.recycle();
		}
	}

	public final void getPosition(Point out) {
        out.copyFrom(this.mesh.getUp());
	}

	/**
	 * Renders the vehicle, drawing the body between two parts of the rider mesh.
	 *
	 * @param renderer
	 *            the canvas
	 * @param view
	 *            the view bounds
	 */
	public final void draw(Renderer renderer, Rect view) {
		// Rider entries from 0 to 4 are drawn behind the body, the rest in front of it.
		this.riderMesh.drawEntries(renderer, view, 0, 4);
		final PolygonMesh collision = (PolygonMesh) this.mesh;
		collision.drawEntries(renderer, view, 0, collision.maxIndex);
		this.riderMesh.drawEntries(renderer, view, 4, 11);
	}

	/**
	 * Switches the vehicle state.
	 *
	 * @param state
	 *            0 = riding, 1 = move, 2 = crash, 3 = inactive
	 */
	protected final void setState(int state) {
		switch (state) {
        case 0:
			this.mesh.setActive(true);
			this.mesh.setVisible(visible);
			this.mesh.setSimulating(false);

			riderMesh.setActive(true);
			riderMesh.setVisible(visible);
			riderMesh.setSimulating(false);

			steer();
			break;

		case 1:
			holdPosition();
			break;

		case 2:
			resetMotion();
			airTime = 0;
			currentMove = -1;
			moveFlags  = 0;
			targetIndex = 0;
			targetsLeft = 0;
			bonus = 0;
            // crashTick makes the impulse sequence in tick start at entry 0; pos keeps the crash
            // position for getTargetX.
            crashTick = tickCount;
            this.mesh.storePosition(pos);
			riderMesh.setActive(true);
			riderMesh.setVisible(visible);
			riderMesh.setSimulating(true);
			riderMesh.beginFall();

			break;

        case 3:
			this.mesh.setActive(false);
			riderMesh.setActive(false);
			riderMesh.setVisible(visible);
			riderMesh.setSimulating(true);
			break;
		default:
			break;
		}

		this.state = state;
	}

	public final void getRiderPosition(Point out) {
		// Interpolates between the last two positions by the clock fraction, for drawing between
		// ticks.
		out.lerp(riderMesh.getPreviousPosition(), riderMesh.getPosition(), Clock.fraction());
	}

	public final int getTargetX() {
		return pos.x;
	}

}
