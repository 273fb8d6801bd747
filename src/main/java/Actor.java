/**
 * Runs one animated battle actor through a tick-based state machine, then queues its sprite and
 * any attack effects for drawing. The inputs are the package-visible fields nextState, direction,
 * facing, x and y. Each update applies a pending state change, which restarts step and delay. It
 * then picks an animation through setAnimation or setAnimationStart, advances timing or a motion
 * table, and rebuilds screenX/screenY from anchor offsets, hop offsets and x/y. Several states
 * chain into others by writing nextState, and they signal progress through done or
 * BattleScreen.attackStep. draw reads frame, flipped and screenX/screenY, so it should follow
 * update; it also enqueues effects keyed on type, state and step.
 */
public final class Actor
{
    /**
     * Indexes the per-type tables in GameMain and DataLoader, so it selects both the animation
     * timing data and the images drawn.
     */
    short type;
    byte state;
    /**
     * Requested state; update copies it into state at the start of the next call, and several
     * states write it themselves to chain into another state.
     */
    byte nextState;
    /**
     * Clip index for the current sprite image, looked up from the animation at the current step.
     */
    private byte frame;
    /**
     * Animation frame index for delay-timed states; for -6, -7, 17 and 18 it instead indexes that
     * state's motion table once per tick.
     */
    int step;
    int x;
    int y;
    int direction;
    int facing;
    /**
     * Rebuilt from zero on every update: anchor offsets are subtracted, hop offsets are added, and
     * then x and y are added.
     */
    private int screenX;
    private int screenY;
    boolean visible;
    private byte flipped;
    /**
     * Ticks left on the current frame; it is reloaded from the frame data only once it has dropped
     * to zero or below.
     */
    byte delay;
    /**
     * True only during an update in which an action reaches its trigger point; it is cleared at
     * the start of every update.
     */
    boolean done;
    int bonus;
    /**
     * Per-tick x and y drift applied during the middle twelve steps of state -6.
     */
    private byte amplitudeX;
    private byte amplitudeY;
    /**
     * Frame count of the most recently selected animation, used as the wrap or exit point by
     * delay-timed states.
     */
    private int duration;

    /**
     * state, nextState, x and y start at 0 and visible starts false; state 0 matches no case, and
     * draw returns at once until visible is set.
     */
    public Actor(final short type) {
        this.type = type;
        this.step = 0;
        this.delay = 0;
    }

    /**
     * The byte casts keep only the low 8 bits, so a value of 200 is stored as -56.
     */
    final void setAmplitude(final int ax, final int ay) {
        this.amplitudeX = (byte)ax;
        this.amplitudeY = (byte)ay;
    }

    final void update() {
        // Needed because setAnimation and the hop states add into these fields; without the reset,
        // offsets would pile up across ticks.
        this.screenX = 0;
        this.screenY = 0;
        // A real change restarts from frame 0 with a fresh delay; writing the current state into
        // nextState again does not restart anything.
        if (this.state != this.nextState) {
            this.state = this.nextState;
            this.delay = 0;
            this.step = 0;
        }
        this.done = false;
        switch (this.state) {
            // Loops animation 0, unmirrored, for as long as the state holds.
            case 14: {
                this.setAnimation((byte)0, false);
                // Shared timing pattern: setAnimation loads delay when it is at or below 0, and
                // this line then decrements it, so step advances only when delay reaches 0. A
                // frame delay of 3 is loaded as 3 and then goes to 2, 1 and 0 before step++, so
                // the frame shows for three ticks; a delay of 0 or 1 shows for one tick. When step
                // reaches duration, it wraps to 0.
                if (--this.delay <= 0 && ++this.step >= this.duration) {
                    this.step = 0;
                    this.delay = 0;
                    break;
                }
                break;
            }
            case -1: {
                // For directions 1 and 3, special types use animation 2; other types use 0 or 1.
                // Directions 0 and 2 ignore the type. Any other direction selects nothing, so
                // frame, flip and duration keep their earlier values.
                switch (this.direction) {
                    case 1: {
                        if (this.isSpecialType()) {
                            this.setAnimation((byte)2, true);
                            break;
                        }
                        this.setAnimation((byte)0, true);
                        break;
                    }
                    case 3: {
                        if (this.isSpecialType()) {
                            this.setAnimation((byte)2, false);
                            break;
                        }
                        this.setAnimation((byte)1, true);
                        break;
                    }
                    case 0: {
                        this.setAnimation((byte)1, false);
                        break;
                    }
                    case 2: {
                        this.setAnimation((byte)0, false);
                        break;
                    }
                }
                if (--this.delay <= 0 && ++this.step >= this.duration) {
                    this.step = 0;
                    this.delay = 0;
                    break;
                }
                break;
            }
            case 16:
            case -2: {
                // Keyed on facing rather than direction: facings 1 and 2 share animation 4,
                // facings 3 and 0 share animation 5, and only the mirror flag tells each pair
                // apart.
                switch (this.facing) {
                    case 1: {
                        this.setAnimation((byte)4, true);
                        break;
                    }
                    case 2: {
                        this.setAnimation((byte)4, false);
                        break;
                    }
                    case 3: {
                        this.setAnimation((byte)5, true);
                        break;
                    }
                    case 0: {
                        this.setAnimation((byte)5, false);
                        break;
                    }
                }
                if (--this.delay <= 0 && ++this.step >= this.duration) {
                    this.step = 0;
                    this.delay = 0;
                    break;
                }
                break;
            }
            case -3: {
                switch (this.direction) {
                    case 1: {
                        if (this.isSpecialType()) {
                            this.setAnimation((byte)10, true);
                            break;
                        }
                        this.setAnimation((byte)8, true);
                        break;
                    }
                    case 3: {
                        if (this.isSpecialType()) {
                            this.setAnimation((byte)10, false);
                            break;
                        }
                        this.setAnimation((byte)9, true);
                        break;
                    }
                    case 2: {
                        this.setAnimation((byte)8, false);
                        break;
                    }
                    case 0: {
                        this.setAnimation((byte)9, false);
                        break;
                    }
                }
                // One-shot action. step is not reset here, because the switch to -1 resets step
                // and delay at the next update. done is therefore true only in this final tick.
                if (--this.delay <= 0 && ++this.step >= this.duration) {
                    this.nextState = -1;
                    this.done = true;
                    break;
                }
                break;
            }
            case -4: {
                // Only directions 1 and 3 select an animation here: 3 draws unmirrored and 1 draws
                // mirrored.
                switch (this.direction) {
                    case 1: {
                        if (this.isSpecialType()) {
                            this.setAnimation((byte)2, true);
                            break;
                        }
                        this.setAnimation((byte)0, true);
                        break;
                    }
                    case 3: {
                        if (this.isSpecialType()) {
                            this.setAnimation((byte)2, false);
                            break;
                        }
                        this.setAnimation((byte)0, false);
                        break;
                    }
                }
                if (--this.delay <= 0 && ++this.step >= this.duration) {
                    this.step = 0;
                    this.delay = 0;
                    break;
                }
                break;
            }
            // Repeating action. done is raised on every tick spent at step 3, not only once. Each
            // full pass adds 1 to BattleScreen.attackStep and moves to -4.
            case -5: {
                switch (this.direction) {
                    case 1: {
                        if (this.isSpecialType()) {
                            this.setAnimation((byte)10, true);
                            break;
                        }
                        this.setAnimation((byte)8, true);
                        break;
                    }
                    case 3: {
                        if (this.isSpecialType()) {
                            this.setAnimation((byte)10, false);
                            break;
                        }
                        this.setAnimation((byte)8, false);
                        break;
                    }
                }
                if (this.step == 3) {
                    this.done = true;
                }
                // On the last frame, step returns to 0 and -4 is requested; the state-change block
                // then clears delay on the next update.
                if (--this.delay <= 0 && ++this.step >= this.duration) {
                    this.step = 0;
                    this.nextState = -4;
                    ++BattleScreen.attackStep;
                    break;
                }
                break;
            }
            case -6: {
                // knock-back path; the sprite flickers (flips) on odd steps after the fifth
                final byte[][] path = { { 10, 3, 2, 1, 0, this.amplitudeX, this.amplitudeX, this.amplitudeX, this.amplitudeX, this.amplitudeX, this.amplitudeX, this.amplitudeX, this.amplitudeX, this.amplitudeX, this.amplitudeX, this.amplitudeX, this.amplitudeX, 0 }, { 0, 0, 0, 0, 0, this.amplitudeY, this.amplitudeY, this.amplitudeY, this.amplitudeY, this.amplitudeY, this.amplitudeY, this.amplitudeY, this.amplitudeY, this.amplitudeY, this.amplitudeY, this.amplitudeY, this.amplitudeY, 0 } };
                // True at steps 5, 7, 9 and so on. Direction 1 passes !flicker, so its
                // already-mirrored sprite alternates the other way.
                final boolean flicker = this.step >= 5 && this.step % 2 == 1;
                switch (this.direction) {
                    case 1: {
                        if (this.isSpecialType()) {
                            this.setAnimationStart((byte)2, !flicker);
                            break;
                        }
                        this.setAnimationStart((byte)0, !flicker);
                        break;
                    }
                    case 3: {
                        if (this.isSpecialType()) {
                            this.setAnimationStart((byte)2, flicker);
                            break;
                        }
                        this.setAnimationStart((byte)0, flicker);
                        break;
                    }
                }
                // step indexes the path directly, so this state lasts exactly path[0].length
                // (18) ticks no matter what the sprite delay is. Direction 1 mirrors the
                // horizontal motion. Total x travel is 10+3+2+1 plus 12 times amplitudeX.
                this.x += path[0][this.step] * ((this.direction == 1) ? -1 : 1);
                this.y += path[1][this.step];
                // At the end, the actor is hidden and moved to state 13, which has no case, so
                // later updates only place it at x/y.
                if (++this.step >= path[0].length) {
                    this.step = 0;
                    this.visible = false;
                    this.nextState = 13;
                    break;
                }
                break;
            }
            case -7: {
                switch (this.direction) {
                    case 3: {
                        if (this.isSpecialType()) {
                            this.setAnimationStart((byte)2, false);
                            break;
                        }
                        this.setAnimationStart((byte)0, false);
                        break;
                    }
                    case 1: {
                        if (this.isSpecialType()) {
                            this.setAnimationStart((byte)2, true);
                            break;
                        }
                        this.setAnimationStart((byte)0, true);
                        break;
                    }
                }
                // The shake offsets sum to zero, so after seven ticks x is back where the state
                // began; direction 1 mirrors each push.
                final byte[] shake = { 0, 5, 2, 0, -5, -2, 0 };
                // step indexes the table once per tick, and delay plays no part in the timing.
                this.x += shake[this.step] * ((this.direction == 1) ? -1 : 1);
                if (++this.step >= shake.length) {
                    this.step = 0;
                    this.nextState = -4;
                    break;
                }
                break;
            }
            case 17: {
                switch (this.direction) {
                    case 3: {
                        if (this.isSpecialType()) {
                            this.setAnimationStart((byte)2, false);
                            break;
                        }
                        this.setAnimationStart((byte)0, false);
                        break;
                    }
                    case 1: {
                        if (this.isSpecialType()) {
                            this.setAnimationStart((byte)2, true);
                            break;
                        }
                        this.setAnimationStart((byte)0, true);
                        break;
                    }
                }
                // The x row totals -80, or +80 for direction 1. The second row feeds only screenY,
                // so the arc rises to 40 pixels above at step 3 and returns without changing y.
                final byte[][] hop = { { 0, -13, -13, -14, -14, -13, -13, 0 }, { 0, -24, -37, -40, -37, -24, 0, 0 } };
                this.x += hop[0][this.step] * ((this.direction == 1) ? -1 : 1);
                this.screenY += hop[1][this.step];
                if (++this.step >= hop[0].length) {
                    this.step = 0;
                    // Unlike 18, the attack step is advanced before the change to -4. Both steps
                    // happen within the same tick.
                    ++BattleScreen.attackStep;
                    this.nextState = -4;
                    break;
                }
                break;
            }
            case 18: {
                switch (this.direction) {
                    case 3: {
                        if (this.isSpecialType()) {
                            this.setAnimationStart((byte)2, false);
                            break;
                        }
                        this.setAnimationStart((byte)0, false);
                        break;
                    }
                    case 1: {
                        if (this.isSpecialType()) {
                            this.setAnimationStart((byte)2, true);
                            break;
                        }
                        this.setAnimationStart((byte)0, true);
                        break;
                    }
                }
                // Same arc as state 17, but the x travel runs the other way: +80, or -80 for
                // direction 1.
                final byte[][] hop = { { 0, 13, 13, 14, 14, 13, 13, 0 }, { 0, -24, -37, -40, -37, -24, 0, 0 } };
                this.x += hop[0][this.step] * ((this.direction == 1) ? -1 : 1);
                this.screenY += hop[1][this.step];
                if (++this.step >= hop[0].length) {
                    this.step = 0;
                    this.nextState = -4;
                    ++BattleScreen.attackStep;
                    break;
                }
                break;
            }
        }
        // Added last, so the drawn position is x/y minus the frame anchor plus any hop offset.
        this.screenX += this.x;
        this.screenY += this.y;
    }

    /**
     * Frame data for the animation at the current step. The third argument selects a field: 0 frame,
     * 1 flip bit, 2 delay, 3/4 x anchor (unflipped/flipped), 5 y anchor. duration is refreshed
     * every tick from the animation length.
     */
    private void setAnimation(final byte animation, final boolean mirror) {
        // In states that wrap at duration, step stays within 0 to duration-1, which keeps this
        // lookup inside the animation.
        this.frame = GameMain.getSpriteFrame(this.type, animation, (byte)0, this.step);
        // XOR 1 inverts the stored flip bit, so a frame that is already mirrored draws unmirrored
        // when mirror is set.
        this.flipped = (byte)(mirror ? (GameMain.getSpriteFrame(this.type, animation, (byte)1, this.step) ^ 0x1) : GameMain.getSpriteFrame(this.type, animation, (byte)1, this.step));
        // Subtracting the anchor makes x/y the actor's reference point; mirrored frames read the
        // flipped anchor, field 4, so the reference point stays put.
        this.screenX += -GameMain.getSpriteFrame(this.type, animation, (byte)(mirror ? 4 : 3), this.step);
        this.screenY += -GameMain.getSpriteFrame(this.type, animation, (byte)5, this.step);
        // Reloading only after expiry keeps update's countdown running across ticks instead of
        // restarting it on every call.
        if (this.delay <= 0) {
            this.delay = GameMain.getSpriteFrame(this.type, animation, (byte)2, this.step);
        }
        this.duration = GameMain.getFrameLength(this.type, animation);
    }

    // same as setAnimation, but always uses the first frame of the animation
    private void setAnimationStart(final byte animation, final boolean mirror) {
        // Used by states that step through their own motion tables, so the sprite holds frame 0
        // while step counts movement.
        this.frame = GameMain.getSpriteFrame(this.type, animation, (byte)0, 0);
        this.flipped = (byte)(mirror ? (GameMain.getSpriteFrame(this.type, animation, (byte)1, 0) ^ 0x1) : GameMain.getSpriteFrame(this.type, animation, (byte)1, 0));
        this.screenX += -GameMain.getSpriteFrame(this.type, animation, (byte)(mirror ? 4 : 3), 0);
        this.screenY += -GameMain.getSpriteFrame(this.type, animation, (byte)5, 0);
        if (this.delay <= 0) {
            this.delay = GameMain.getSpriteFrame(this.type, animation, (byte)2, 0);
        }
        this.duration = GameMain.getFrameLength(this.type, animation);
    }

    /**
     * depth is passed through to the render and action queues.
     */
    final void draw(final int depth) {
        if (!this.visible) {
            return;
        }
        // Three rendering paths: with no clip data, the whole image is drawn by id; with clip data
        // but no frame data, the single clip for frame is drawn with its flip; with both, the
        // composed sprite is drawn.
        if (DataLoader.spriteClipData[this.type] == null) {
            RenderQueue.queueImageById(6, this.type, this.screenX, this.screenY, (byte)2, (byte)0, depth);
        }
        else if (DataLoader.spriteFrameData[this.type] == null) {
            RenderQueue.queueImageFromBytes(6, this.type, this.screenX, this.screenY, DataLoader.spriteClipData[this.type][this.frame], (byte)2, (this.flipped == 0) ? (byte)0 : (byte)1, depth);
        }
        else {
            RenderQueue.queueSprite(6, this.type, DataLoader.spriteFrameData[this.type], DataLoader.spriteClipData[this.type], this.screenX, this.screenY, this.frame, this.flipped != 0, (byte)2, depth);
        }
        // Effect coordinates stay at 0 for any direction the switches below do not handle.
        int effectX = 0;
        int effectY = 0;
        // effect stays -1 unless a direction case below assigns it.
        int effect = -1;
        int effectFlip = 0;
        // spawn attack effects at specific animation steps
        switch (this.type) {
            case 3:
            case 10:
            case 15:
            case 16:
            case 17: {
                // Spawns effect 22 fifteen pixels above the actor at step 1 of -5, flipped for
                // direction 1, at the caller's depth. The check runs on each draw, so it enqueues
                // once per call while the condition holds.
                if (this.state == -5 && this.step == 1) {
                    int flip = 0;
                    switch (this.direction) {
                        case 1: {
                            flip = 1;
                            break;
                        }
                    }
                    ActionQueue.enqueue(this.x, this.y - 15, 22, flip, depth);
                    break;
                }
                break;
            }
            case 2: {
                // The isSpecialType types spawn a per-direction effect at step 2 of -3 or -5.
                // Directions 1 and 3 share one effect id, and only direction 1 is flipped.
                if ((this.state == -3 || this.state == -5) && this.step == 2) {
                    switch (this.direction) {
                        case 0: {
                            effectX = this.x + 9;
                            effectY = this.y - 30;
                            effect = 17;
                            break;
                        }
                        case 1: {
                            effectX = this.x;
                            effectY = this.y - 7;
                            effect = 18;
                            effectFlip = 1;
                            break;
                        }
                        case 2: {
                            effectX = this.x - 5;
                            effectY = this.y;
                            effect = 16;
                            break;
                        }
                        case 3: {
                            effectX = this.x;
                            effectY = this.y - 7;
                            effect = 18;
                            break;
                        }
                    }
                    // This block uses a fixed 2000 as the last argument, where types 3 and 12-14
                    // pass depth through.
                    ActionQueue.enqueue(effectX, effectY, effect, effectFlip, 2000);
                    break;
                }
                break;
            }
            case 6: {
                if ((this.state == -3 || this.state == -5) && this.step == 2) {
                    switch (this.direction) {
                        case 0: {
                            effectX = this.x + 9;
                            effectY = this.y - 30;
                            effect = 14;
                            break;
                        }
                        case 1: {
                            effectX = this.x;
                            effectY = this.y - 7;
                            effect = 15;
                            effectFlip = 1;
                            break;
                        }
                        case 2: {
                            effectX = this.x - 5;
                            effectY = this.y;
                            effect = 13;
                            break;
                        }
                        case 3: {
                            effectX = this.x;
                            effectY = this.y - 7;
                            effect = 15;
                            break;
                        }
                    }
                    ActionQueue.enqueue(effectX, effectY, effect, effectFlip, 2000);
                    break;
                }
                break;
            }
            case 24:
            case 25:
            case 26: {
                if ((this.state == -3 || this.state == -5) && this.step == 2) {
                    switch (this.direction) {
                        case 0: {
                            effectX = this.x + 7;
                            effectY = this.y - 25;
                            effect = 6;
                            break;
                        }
                        case 1: {
                            effectX = this.x;
                            effectY = this.y - 5;
                            effect = 7;
                            effectFlip = 1;
                            break;
                        }
                        case 2: {
                            effectX = this.x - 3;
                            effectY = this.y;
                            effect = 5;
                            break;
                        }
                        case 3: {
                            effectX = this.x;
                            effectY = this.y - 5;
                            effect = 7;
                            break;
                        }
                    }
                    ActionQueue.enqueue(effectX, effectY, effect, effectFlip, 2000);
                    break;
                }
                break;
            }
            case 4:
            case 7:
            case 21:
            case 22:
            case 23: {
                // At step 4 of -3, the effect point is offset 36 pixels diagonally, and directions
                // 2 and 3 are flipped. Each hit enqueues effect 19 and then an entry with id 0 and
                // zero flip and depth at the same point.
                if (this.state == -3 && this.step == 4) {
                    switch (this.direction) {
                        case 0: {
                            effectX = this.x + 36;
                            effectY = this.y - 36;
                            effectFlip = 0;
                            break;
                        }
                        case 1: {
                            effectX = this.x + 36;
                            effectY = this.y + 36;
                            effectFlip = 0;
                            break;
                        }
                        case 2: {
                            effectX = this.x - 36;
                            effectY = this.y + 36;
                            effectFlip = 1;
                            break;
                        }
                        case 3: {
                            effectX = this.x - 36;
                            effectY = this.y - 36;
                            effectFlip = 1;
                            break;
                        }
                    }
                    ActionQueue.enqueue(effectX, effectY, 19, effectFlip, 2000);
                    ActionQueue.enqueue(effectX, effectY, 0, 0, 0);
                }
                // At step 3 of -5, the effect point is 40 pixels to the side: right for direction
                // 1, left and flipped for direction 3.
                if (this.state == -5 && this.step == 3) {
                    switch (this.direction) {
                        case 1: {
                            effectX = this.x + 40;
                            effectY = this.y;
                            effectFlip = 0;
                            break;
                        }
                        case 3: {
                            effectX = this.x - 40;
                            effectY = this.y;
                            effectFlip = 1;
                            break;
                        }
                    }
                    ActionQueue.enqueue(effectX, effectY, 19, effectFlip, 2000);
                    ActionQueue.enqueue(effectX, effectY, 0, 0, 0);
                    break;
                }
                break;
            }
            case 12:
            case 13:
            case 14: {
                // These types spawn at the actor's own x/y. The direction picks effect 11 or 12
                // and the flip, and the caller's depth passes through.
                if (this.state == -3 && this.step == 3) {
                    effectX = this.x;
                    effectY = this.y;
                    effectFlip = 0;
                    switch (this.direction) {
                        case 0: {
                            effect = 12;
                            break;
                        }
                        case 1: {
                            effect = 11;
                            effectFlip = 1;
                            break;
                        }
                        case 2: {
                            effect = 11;
                            break;
                        }
                        case 3: {
                            effect = 12;
                            effectFlip = 1;
                            break;
                        }
                    }
                    ActionQueue.enqueue(effectX, effectY, effect, effectFlip, depth);
                }
                if (this.state == -5 && this.step == 3) {
                    effectX = this.x;
                    effectY = this.y;
                    effectFlip = 0;
                    switch (this.direction) {
                        case 1: {
                            effect = 11;
                            effectFlip = 1;
                            break;
                        }
                        case 3: {
                            effect = 11;
                            break;
                        }
                    }
                    ActionQueue.enqueue(effectX, effectY, effect, effectFlip, depth);
                    break;
                }
                break;
            }
        }
        // Queued on every visible draw at depth 0 from x/y rather than screenX/screenY, so it does
        // not follow the anchors or the hop arc.
        RenderQueue.queueImageById(8, 10, this.x - 12, this.y + 5, (byte)2, (byte)0, 0);
    }

    /**
     * True for types 2, 6, 24, 25 and 26. These types use animations 2 and 10 for directions 1 and
     * 3, and draw gives them per-direction effects at step 2.
     */
    final boolean isSpecialType() {
        return this.type == 2 || this.type == 6 || this.type == 24 || this.type == 25 || this.type == 26;
    }
}
