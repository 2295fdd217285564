package unnamed;

/**
 * Rules of a ridden vehicle: input, moves and tricks (tables 171, 172), score,
 * time, lives, items, crash, finish and the recording of a run.
 * Input bits: 2 throttle, 4 lean back, 16 brake, 32 lean forward (held);
 * taps 64 / 128 / 256 / 512 do trick 0..3 of the item page in the air, 1024
 * turns the item page.
 */
public abstract class VehicleBase {

    protected int body, rider, bodyMeshId, riderMeshId;
    protected Model mesh;
    protected boolean visible = true;
    protected byte[] replay;
    protected Object controller;
    protected int pendingInput, moveFlags, currentMove = -1, trick = -1;
    protected int[] moveQueue = new int[8];
    protected int queueIndex, queueLength;
    protected int[] pendingTargets = {-1, -1, -1};
    protected int targetIndex, targetsLeft;
    protected int state, tickCount, crashTick, farTicks, gripX, rideTicks, effort, airTime, bonus;
    protected boolean farFromTrack, finished;

    public int lives = 3, lifeStart, itemPage;
    public int[] lifeFrames = {0, 0, 0};
    public int[] itemCharges = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    private TrackCurve track;
    private int input, keysIdle, taps, flags, events, result, character = -1, tilt, settleTicks, stuck;
    private int accel, topSpeed, torque;
    private int score, progress, pendingProgress, lastTrick = -1, doneTrick = -1, bankTicks;
    private int jumpX, jumpY, topY, turn, lastAngle, jumpHeight, jumpLength, flips, crashSpeed;
    private final int[] itemCounts = new int[12];
    private final char[][] popupTexts = {new char[0], new char[0], new char[0]};
    private final int[] popupSizes = new int[3];
    private int popupStart, popupCount, popupTime;
    private byte[] rec;
    private boolean recording;
    private int recLen, runInput, runCount, playPos, playLeft, playInput;

    public abstract void tick(TrackCurve t);

    public abstract void alignToTrack(TrackCurve t);

    protected abstract void setState(int state);

    public abstract void setVisible(boolean v);

    public abstract void draw(Renderer r, Rect view);

    public abstract void getRiderPosition(Point out);

    public abstract int getTargetX();

    /** Places the vehicle standing on track t at x (pixels; the track start if x < 0), riding. */
    public void spawn(int x, TrackCurve t) {
        track = t;
        Model.ground = t;
        // Positions are in 1/1024 pixel. With no x, the start is the track's first value in pixels
        // plus 32: table[0] = 10240 places the bike at pixel 42, which is 43008 in fixed point.
        mesh.place((x < 0 ? (t.table[0] >> 10) + 32 : x) << 10, t);
        // A respawn starts on the ground and unsettled, so throttle waits 8 ticks again. A stale
        // air time would also score a jump on the first contact.
        airTime = settleTicks = stuck = gripX = 0;
        setState(0);
    }

    /** One tick: bookkeeping, recording, the track alignment, then tick(), then crash and respawn. */
    public final void update(TrackCurve t) {
        // Events and flag 16 last one tick, so hasEvent reports only what this tick did.
        events = 0;
        flags &= ~16;
        track = t;
        Model.ground = t;
        // Taps collected between ticks join this tick's input once and are recorded with it, so a
        // replay repeats them.
        pendingInput |= taps;
        taps = 0;
        if (recording) {
            record(pendingInput);
        }
        alignToTrack(t);
        tick(t);
        // Counts riding ticks below speed 64; isStuck turns true after 60 of them.
        stuck = state < 2 && mesh.getSpeed() < 64 ? stuck + 1 : 0;
        // A wreck lies for 64 ticks, then costs a life and respawns at the target x (fixed point,
        // hence the shift). With no life left, the run ends once with result 4.
        if (state == 2 && tickCount - crashTick > 64) {
            if (lives > 0) {
                lives--;
                spawn(getTargetX() >> 10, t);
            } else if (result == 0) {
                setState(3);
                result = 4;
            }
        }
    }

    // ---- input ----

    public void pressKeys(int k) {
        pendingInput |= k;
    }

    /** A tap, kept until a tick uses it. */
    public void addTap(int b) {
        taps |= b;
    }

    protected void applyInput(int in) {
        input = in;
        // Crashed, out or finished: only the raw input is kept, for isBraking, and nothing drives.
        if (state >= 2 || finished) {
            return;
        }
        if ((in & 1024) != 0) {
            setFlag(1024);
        }
        // When several taps come together the first wins: 64 before 128, 256 and 512.
        int d = (in & 64) != 0 ? 0 : (in & 128) != 0 ? 1 : (in & 256) != 0 ? 2 : (in & 512) != 0 ? 3 : -1;
        // a trick needs a fresh press, two ticks after the last pedal or trick key: a key held from the ground (or
        // its key repeat) does not start one
        boolean fresh = keysIdle >= 2;
        // 962 is the throttle bit plus the four trick taps.
        keysIdle = (in & 962) != 0 ? 0 : keysIdle + 1;
        if (d >= 0 && fresh && isFlying()) {
            // A fully used queue is rewound so new moves start at slot 0.
            if (queueIndex >= queueLength) {
                queueIndex = queueLength = 0;
            }
            // Four tricks per item page, so row = page * 4 + tap: page 2 with tap 256 reads row
            // 10.
            int move = DataStore.getValue(172, (itemPage << 2) + d, 2);
            // A negative move is no trick; a full queue of 8 drops the tap.
            if (move >= 0 && queueLength < moveQueue.length) {
                moveQueue[queueLength++] = move;
            }
        }
        int[] c = mesh.getContacts();
        Point u = mesh.getUp();
        // Every Point.obtain is paired with a Point.release: the inner pair frees f, and the last
        // release frees v.
        Point v = Point.obtain();
        effort = (in & 2) != 0 ? 1024 : 0;
        // Throttle pushes only once settled, with point 3 or 4 touching, and below top speed.
        // Effort above still reports the held key.
        if ((in & 2) != 0 && isSettled() && (c[3] > 0 || c[4] > 0) && mesh.getSpeed() < topSpeed) {
            Point f = Point.obtain();
            f.copyFrom(u);
            f.perp();
            mesh.getVelocity(v);
            // f is up turned a quarter; the push is scaled by accel / 1024. A direction of (1024,
            // 0) with accel 300 adds 300 to the x speed.
            v.add(f.x * accel >> 10, f.y * accel >> 10);
            mesh.setVelocity(v);
            Point.release();
        }
        // Lean back gives +torque and lean forward gives -torque; back wins when both are held.
        int lean = (in & 4) != 0 ? torque : (in & 32) != 0 ? -torque : 0;
        if (lean != 0) {
            v.set(u.x * lean >> 10, u.y * lean >> 10);
            // Equal and opposite impulses at points 4 and 3 turn the body without pushing it as a
            // whole.
            mesh.applyImpulse(4, v);
            v.set(-v.x, -v.y);
            mesh.applyImpulse(3, v);
        }
        Point.release();
    }

    protected void stepReplay() {
        // A new 3-byte run is read only when the last one is used up and a whole run remains; past
        // the end the input is 0.
        if (playLeft == 0 && playPos + 2 < replay.length) {
            playLeft = replay[playPos] & 255;
            // Bytes 5, 0, 2 replay input 2 for five ticks.
            playInput = (replay[playPos + 1] & 255) << 8 | replay[playPos + 2] & 255;
            playPos += 3;
        }
        pendingInput = playLeft > 0 ? playInput : 0;
        if (playLeft > 0) {
            playLeft--;
        }
    }

    /** No computer driver is written: a set controller keeps the input as it is. */
    protected void stepController() {
    }

    protected boolean isBraking() {
        return (input & 16) != 0;
    }

    /** Brakes forced: finished or crashed. */
    protected boolean isBlocked() {
        return finished || state >= 2;
    }

    protected boolean isGripping() {
        return gripX != 0;
    }

    protected boolean canPedal() {
        return (input & 2) != 0 && !isFlying();
    }

    protected boolean isFlying() {
        // One or two ticks off the ground, as over a bump, are not flight.
        return airTime > 2;
    }

    protected void setTilt(int t) {
        tilt = t;
    }

    protected void setFlag(int f) {
        flags |= f;
    }

    protected boolean hasFlag(int f) {
        return (flags & f) != 0;
    }

    /** Flag 1024 (the fire tap): the next item page. */
    protected void nextItemPage() {
        // Pages go 0, 1, 2 in turn; clearing flag 1024 lets the next fire tap turn the page again.
        itemPage = (itemPage + 1) % 3;
        flags &= ~1024;
    }

    public void addFlags(int f) {
        flags |= f;
    }

    protected boolean isSettled() {
        return settleTicks >= 8;
    }

    /** The first ticks after a spawn: the bike drops onto the track before it can be driven. */
    protected void settle() {
        settleTicks++;
    }

    protected void resetMotion() {
        input = effort = queueIndex = queueLength = gripX = 0;
    }

    // ---- moves and tricks ----

    protected boolean hasQueuedMove() {
        return queueIndex < queueLength;
    }

    protected void cancelMove() {
        queueIndex = queueLength = 0;
    }

    protected void onMoveStarted() {
    }

    /** A trick starts: spend its charge, its points (172 col 3, half without a charge) go to the bonus. */
    protected void useTrick() {
        // Points from 172 column 3 are halved without a charge: 300 becomes 150.
        int v = DataStore.getValue(172, trick, 3);
        if (itemCharges[trick] > 0) {
            itemCharges[trick]--;
        } else {
            v >>= 1;
        }
        bonus += v;
        // Each trick adds a quarter of a 1024 bar to the progress waiting to be banked.
        pendingProgress += 256;
        // trick >> 2 is the item page of the trick (0..2), used as the popup size.
        popup("+" + v, trick >> 2);
    }

    /** Jumps, flips and landings; the frame (points 1, 2) on the ground is a crash. */
    protected void updateState() {
        if (state >= 2) {
            return;
        }
        int[] c = mesh.getContacts();
        Point p = mesh.getPosition(), u = mesh.getUp();
        int a = MathUtil.angle(u.x, u.y);
        if (c[3] == 0 && c[4] == 0) {
            // The first airborne tick records the take-off; later ticks add up the turn.
            if (airTime++ == 0) {
                jumpX = p.x;
                jumpY = topY = p.y;
                turn = 0;
            } else {
                // The angle step is wrapped into -512..511 of a 1024 turn, so crossing 0 stays
                // small: going from 1020 to 4 adds 8.
                turn += ((a - lastAngle + 512) & 1023) - 512;
            }
            // y grows downward, so the highest point is the least y.
            topY = Math.min(topY, p.y);
        } else {
            // Only more than 10 ticks of air is a jump; shorter hops score nothing.
            if (airTime > 10) {
                jumpHeight = jumpY - topY;
                jumpLength = Math.abs(p.x - jumpX);
                // A turn of 896 or more (seven eighths) counts as one flip, and 1920 counts as
                // two.
                flips = (Math.abs(turn) + 128) >> 10;
                events |= 8;
                if (flips > 0) {
                    bonus += flips * 250;
                    popup(flips + "X FLIP", 3);
                }
                // The bonus is banked after 20 ground ticks; each landed jump restarts that count.
                bankTicks = 20;
                // Landing tilted beyond ±200 is a crash.
                if (tilt > 200 || tilt < -200) {
                    crash();
                }
            }
            airTime = 0;
        }
        lastAngle = a;
        if (c[1] > 0 || c[2] > 0) {
            crash();
        }
    }

    /** Scoring: a finished trick is counted; the bonus is banked after a short ride on the ground. */
    protected void postUpdate() {
        if (state < 2) {
            // A trick counts when it ends (trick moves off it), not when it starts; doneTrick
            // holds it until it is taken.
            if (lastTrick >= 0 && trick != lastTrick) {
                itemCounts[lastTrick]++;
                doneTrick = lastTrick;
            }
            // The countdown pauses while airborne, so chained jumps keep adding to one bonus.
            if (bankTicks > 0 && airTime == 0 && --bankTicks == 0) {
                score += bonus;
                int old = progress;
                // Progress tops out at 2048, which is two bars of 1024.
                progress = Math.min(2048, progress + pendingProgress);
                // Crossing a bar edge recharges all tricks: 900 + 256 = 1156 crosses the first
                // edge.
                if (progress >> 10 != old >> 10) {
                    // a full bar recharges every trick
                    for (int i = 0; i < 12; i++) {
                        itemCharges[i] = 1;
                    }
                }
                // Banking also clears the popups.
                bonus = pendingProgress = popupCount = 0;
            }
        } else {
            // A wreck loses the progress not yet banked.
            pendingProgress = 0;
        }
        lastTrick = trick;
    }

    protected void crash() {
        // Only the first crash counts, and crashes after the finish are ignored.
        if (state >= 2 || finished) {
            return;
        }
        // Speed is kept in units of 64.
        crashSpeed = mesh.getSpeed() >> 6;
        events |= 16;
        setState(2);
    }

    // ---- finish ----

    public int distanceTo(int marker) {
        // marker is in pixels and the result in 1/1024 pixel; a negative marker is never reached.
        return marker < 0 ? Integer.MAX_VALUE : (marker << 10) - mesh.getPosition().x;
    }

    public void finish() {
        finished = true;
    }

    /** After the line: brake to a stop, then report 3. */
    public void updateFinished(TrackCurve t) {
        // The run is done once speed drops below 512 without a crash; result is set only once.
        if (result == 0 && state < 2 && mesh.getSpeed() < 512) {
            setState(3);
            result = 3;
        }
    }

    public void forceFinish() {
        finish();
        if (result == 0) {
            setState(3);
            result = 3;
        }
    }

    /** 0 riding, 2 crashed, 3 finished, 4 out. */
    public int getState() {
        // A result, once set, wins; every other live state reads 0.
        return result != 0 ? result : state == 2 ? 2 : 0;
    }

    public boolean isWrecked() {
        return state == 2 || result == 4;
    }

    public boolean isStuck() {
        return stuck > 60;
    }

    /** In the air the keys are taps (tricks); on the ground they are held (pedal, lean, brake). */
    public boolean isControllable() {
        return state < 2 && !finished && replay == null && isFlying();
    }

    // ---- recording ----

    public void startRecording(int level) {
        setRecording(true);
    }

    public boolean hasRecording() {
        return rec != null;
    }

    /** true starts a new recording (header: version, body, rider), false stops it. */
    public void setRecording(boolean on) {
        recording = on;
        if (on) {
            // The header is 3 bytes (1, body, rider); the buffer starts at 256 bytes and doubles
            // as needed.
            rec = new byte[256];
            rec[0] = 1;
            rec[1] = (byte) body;
            rec[2] = (byte) rider;
            recLen = 3;
            runCount = 0;
        }
    }

    /** Runs of 3 bytes: count, input (2 bytes). */
    private void record(int in) {
        // The same input lengthens the open run up to 255 ticks, the most a count byte holds.
        if (runCount > 0 && in == runInput && runCount < 255) {
            runCount++;
            return;
        }
        // A run is written only when a different input closes it; the open run stays in runInput
        // and runCount.
        if (runCount > 0) {
            if (recLen + 3 > rec.length) {
                byte[] b = new byte[rec.length * 2];
                System.arraycopy(rec, 0, b, 0, recLen);
                rec = b;
            }
            putRun(rec, recLen);
            recLen += 3;
        }
        runInput = in;
        runCount = 1;
    }

    public byte[] getRecording() {
        // This is a copy with the open run appended, so recording can go on afterwards.
        byte[] b = new byte[recLen + (runCount > 0 ? 3 : 0)];
        System.arraycopy(rec, 0, b, 0, recLen);
        if (runCount > 0) {
            putRun(b, recLen);
        }
        return b;
    }

    /** The open run at b[at]: count, then the input's high and low byte. */
    private void putRun(byte[] b, int at) {
        b[at] = (byte) runCount;
        // Only the low 16 bits of the input are kept, and every input bit used here fits in them.
        b[at + 1] = (byte) (runInput >> 8);
        b[at + 2] = (byte) runInput;
    }

    /** Reads a recording's header; the vehicle then plays it back. */
    protected void readRecording(byte[] b) {
        body = b[1];
        rider = b[2];
        setType(body);
        bodyMeshId = DataStore.getValue(188, body, 1);
        riderMeshId = DataStore.getValue(190, rider, 0);
        replay = b;
        // Playback starts after the header; playLeft 0 makes the first step read a run.
        playPos = 3;
        playLeft = 0;
    }

    /** Acceleration, top speed and lean torque: 188 cols 3, 4, 5. */
    protected void setType(int v) {
        accel = DataStore.getValue(188, v, 3);
        topSpeed = DataStore.getValue(188, v, 4);
        torque = DataStore.getValue(188, v, 5);
    }

    public void setCharacter(int c) {
        character = c;
    }

    /** Trick names are read from the texts when drawn: nothing is cached. */
    public static void updateTexts() {
    }

    // ---- HUD ----

    public boolean isVisible() {
        return visible;
    }

    public boolean isSpecialMode() {
        return character >= 0;
    }

    public int getHudFlags() {
        return 1;
    }

    public int getMode() {
        return 1;
    }

    public int getTimeStep() {
        return 1024;
    }

    /** Ticks ridden until the finish. */
    public int getTime() {
        return rideTicks;
    }

    public int getScore() {
        return score;
    }

    public int getBonus() {
        return bonus;
    }

    public boolean hasEvent(int e) {
        return (events & e) != 0;
    }

    /** Last jump, in pixels when px. */
    public int getJumpHeight(boolean px) {
        return px ? jumpHeight >> 10 : jumpHeight;
    }

    public int getJumpLength(boolean px) {
        return px ? jumpLength >> 10 : jumpLength;
    }

    public int getFlipCount() {
        return flips;
    }

    public int getCrashSpeed() {
        return crashSpeed;
    }

    public boolean hasPendingTrick() {
        return false;
    }

    public void clearTrick() {
    }

    /** The trick just finished, once; -1 if none. */
    public int takeDoneTrick() {
        int t = doneTrick;
        doneTrick = -1;
        return t;
    }

    public int[] getItemCounts() {
        return itemCounts;
    }

    public boolean hasProgressBar() {
        return true;
    }

    public int getProgress() {
        return progress;
    }

    public int getPendingProgress() {
        return pendingProgress;
    }

    private void popup(String s, int size) {
        // The popups form a ring of 3. When it is full, the new text overwrites the oldest slot
        // and the start moves on.
        int i = (popupStart + popupCount) % 3;
        if (popupCount == 3) {
            popupStart = (popupStart + 1) % 3;
        } else {
            popupCount++;
        }
        popupTexts[i] = s.toCharArray();
        popupSizes[i] = size;
        // A new popup restarts the timer of the oldest one.
        popupTime = 0;
    }

    public int getPopupCount() {
        return popupCount;
    }

    public int getPopupStart() {
        return popupStart;
    }

    public char[][] getPopupTexts() {
        return popupTexts;
    }

    public int[] getPopupSizes() {
        return popupSizes;
    }

    /** Once a painted frame: the oldest popup goes after 30 frames. */
    public void updatePopups() {
        // One popup goes per 30 frames, so three take 90.
        if (popupCount > 0 && ++popupTime > 30) {
            popupStart = (popupStart + 1) % 3;
            popupCount--;
            popupTime = 0;
        }
    }
}
