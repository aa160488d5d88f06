/*
 * Implements a family of game objects whose look, size and hit behaviour are chosen by the integer
 * kind passed to the Entity base. reset loads each kind's sprites and sets its hit box, so it must
 * run before animate or draw, which dereference those sprites. animate is called once per tick to
 * advance frame counters, pulsing sizes and sprite positions, and draw paints from that state.
 * onHit applies score and power-up effects to the touching Player2 and sets hit, which then
 * switches animate and draw to the kind's hit sequence. Positions and sizes are fixed point with
 * four fractional bits: >> 4 gives pixels and << 4 converts pixels back.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster extends Entity
{
    // x/y offsets of the pieces drawn around kind 12
    private static byte[] pieceOffsets;
    /**
     * Frame counters for partA, partB and partC in kind 11's staggered hit sequence.
     */
    private int stepA;
    private int stepB;
    private int stepC;
    private SpriteAnimation partA;
    private SpriteAnimation partB;
    private SpriteAnimation partC;
    private SpriteAnimation body;
    private SpriteAnimation effect;
    private SpriteAnimation frames;
    /**
     * Next frame of the frames overlay for kinds 0 to 7.
     */
    private int frameIndex;
    private int effectIndex;
    /**
     * Body frame counter. Kind 11 runs it at twice the sequence length, and kinds 15 and 16 use it
     * as a 0 to 23 ring offset.
     */
    private int bodyFrame;
    /**
     * tick throttles body frame cycling and subTick throttles effect frames in animate.
     */
    private int tick;
    private int subTick;
    /**
     * Pixel endpoints of the kind 14 line, used directly by draw without the >> 4 shift.
     */
    public int startX;
    public int endX;
    public int startY;
    public int endY;
    // four shorts per piece: x, y, size, size step
    private short[] pieces;
    /**
     * Pulsing diameters for kind 12: coreSize is the filled core circle, and ringSize by
     * ringHeight is the flattened ellipse drawn over the body.
     */
    private int coreSize;
    private int ringSize;
    private int ringHeight;
    private int ringStep;
    private int ringStepY;
    private int coreStep;
    /**
     * When set, animate bobs the body vertically using wobblePhase.
     */
    public boolean wobbling;
    private int wobblePhase;
    /**
     * While positive, animate jitters kinds 26 to 28 by one pixel each tick and counts the timer
     * down.
     */
    public int shakeTimer;
    private int shakeX;
    private int shakeY;
    
    public Monster(final int x, final int y, final int kind) {
        super(x, y, kind);
    }
    
    /**
     * Builds a kind 14 object spanning two points, centred on their midpoint.
     */
    public Monster(final int startX, final int startY, final int endX, final int endY) {
        super((startX + endX) / 2, (startY + endY) / 2, 14);
        this.startX = startX;
        this.endX = endX;
        this.startY = startY;
        this.endY = endY;
    }
    
    /**
     * Restores the per-kind start state: counters cleared, sprites loaded, the body centred on the
     * position, and width, height and size set.
     */
    public final void reset() {
        super.reset();
        this.wobbling = false;
        this.hit = false;
        this.bodyFrame = 0;
        this.effectIndex = 0;
        this.tick = 0;
        this.subTick = 0;
        this.frameIndex = 0;
        this.shakeTimer = 0;
        this.shakeY = 0;
        this.shakeX = 0;
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
                this.body = GameScreen2.loadSprite(GameEngine.resourceGroups[this.kind][0]);
                // The body's top-left corner is placed so its centre sits on the position
                // converted to pixels.
                this.body.setPosition((this.posX >> 4) - this.body.width / 2, (this.posY >> 4) - this.body.height / 2);
                this.width = this.body.width << 4;
                this.height = this.body.height << 4;
                // The test holds for every kind in this case group, so frames, effect and size are
                // always set here.
                if (this.kind < 20 || this.kind > 28) {
                    this.frames = GameScreen2.loadSprite(GameEngine.resourceGroups[this.kind][2]);
                    this.effect = GameScreen2.loadSprite(GameEngine.resourceGroups[this.kind][1]);
                    this.size = this.width;
                    break;
                }
                break;
            case 6:
                this.body = GameScreen2.loadSprite(GameEngine.resourceGroups[this.kind][0]);
                this.body.setPosition((this.posX >> 4) - this.body.width / 2, (this.posY >> 4) - this.body.height / 2);
                this.width = (this.body.width << 4) / 2;
                this.height = (this.body.height << 4) / 2;
                this.size = this.width;
                break;
            case 10:
                this.timeout = 10000;
                this.body = GameScreen2.loadSprite(GameEngine.resourceGroups[this.kind][0]);
                this.body.setPosition((this.posX >> 4) - this.body.width / 2, (this.posY >> 4) - this.body.height / 2);
                // The hit box is 23/25 of the body width. For a 25 pixel body: 23 * 400 / 25 =
                // 368, which is 23 pixels.
                this.height = (this.width = 23 * (this.body.width << 4) / 25);
                break;
            case 11:
                this.body = GameScreen2.loadSprite(GameEngine.resourceGroups[this.kind][0]);
                this.body.setPosition((this.posX >> 4) - this.body.width / 2, (this.posY >> 4) - this.body.height / 2);
                // Three copies of sprite 8 act as the layers of the staggered hit sequence.
                this.partA = GameScreen2.loadSprite(8);
                this.partB = GameScreen2.loadSprite(8);
                this.partC = GameScreen2.loadSprite(8);
                this.stepC = 0;
                this.stepB = 0;
                this.stepA = 0;
                // Example: a 40 pixel body gives size 40 * 85 / 200 = 17. The position then moves
                // by (20 - 17) << 3 = 24 units, which is 1.5 pixels, and width = height = 17 << 5,
                // which is 34 pixels.
                this.size = this.body.width * 85 / 200;
                this.posX -= (this.body.width / 2 - this.size << 3);
                this.posY += (this.body.height / 2 - this.size << 3);
                this.height = (this.width = this.size << 5);
                break;
            case 12:
                this.body = GameScreen2.loadSprite(GameEngine.resourceGroups[this.kind][0]);
                this.body.setPosition((this.posX >> 4) - this.body.width / 2, (this.posY >> 4) - this.body.height / 2);
                this.width = this.body.width / 2 << 4;
                this.height = this.body.height / 2 << 4;
                // Eight pieces of four shorts each, centred on the eight pieceOffsets pairs around
                // the body.
                this.pieces = new short[32];
                for (int j = 0; j < this.pieces.length / 4; ++j) {
                    this.pieces[j * 4] = (short)((this.posX >> 4) + Monster.pieceOffsets[j * 2]);
                    this.pieces[j * 4 + 1] = (short)((this.posY >> 4) + Monster.pieceOffsets[j * 2 + 1]);
                    this.pieces[j * 4 + 2] = (short)GameEngine.random(7, 13);
                    // Each piece's size step starts at +2, so animate's first change to its size
                    // is an increase.
                    this.pieces[j * 4 + 3] = 2;
                }
                this.size = this.width;
                this.coreSize = 63;
                this.ringSize = 38;
                this.ringHeight = 9;
                this.coreStep = 1;
                this.ringStep = 2;
                this.ringStepY = -1;
                break;
            case 14:
                this.body = GameScreen2.loadSprite(GameEngine.resourceGroups[this.kind][0]);
                this.size = this.body.width / 2;
                // The box covers both endpoints plus a body radius at each end. Example: x from 10
                // to 50 with size 8 gives (40 + 16) << 4 = 896.
                this.width = (Math.abs(this.startX - this.endX) + 2 * this.size << 4);
                this.height = (Math.abs(this.startY - this.endY) + 2 * this.size << 4);
                this.bodyFrame = 0;
                this.tick = 0;
                this.subTick = 0;
                this.timeout = 10000;
                break;
            case 15:
            case 16:
                // No sprite is loaded here, so draw paints rings only.
                this.height = (this.width = (this.size = 100) << 4);
                break;
            default:
                this.body = GameScreen2.loadSprite(GameEngine.resourceGroups[this.kind][0]);
                this.body.setPosition((this.posX >> 4) - this.body.width / 2, (this.posY >> 4) - this.body.height / 2);
                this.timeout = 10000;
                if (this.kind == 9) {
                    this.effect = GameScreen2.loadSprite(GameEngine.resourceGroups[this.kind][1]);
                    this.width = 7 * this.body.width / 8 << 4;
                    this.height = 7 * this.body.height / 8 << 4;
                    break;
                }
                this.width = this.body.width << 4;
                this.height = this.body.height << 4;
                break;
        }
        this.wobblePhase = 0;
    }
    
    public final void onIdle() {
    }
    
    /**
     * Advances one tick of per-kind animation and finally sets the body's screen position. Kinds
     * that break out of positionBody instead step the body frames, once every third call while
     * visible.
     */
    public final void animate() {
        // leaving this block cycles the body frames instead of repositioning the body
        positionBody: {
            switch (this.kind) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                case 9:
                    // Kind 9 never runs the overlay and goes straight to the hit check, so its
                    // body only cycles frames until hit.
                    if (this.kind != 6 && this.kind != 9 && !this.hit) {
                        this.frames.setFrame(this.frameIndex);
                        // The overlay advances one frame per call and wraps at the sequence
                        // length.
                        this.frameIndex = (this.frameIndex + 1) % this.frames.sequence.length;
                        if (this.kind == 1) {
                            // Kind 1's overlay is shifted one pixel left and one pixel down from
                            // centre.
                            this.frames.setPosition((this.posX >> 4) - this.frames.width / 2 - 1, (this.posY >> 4) - this.frames.height / 2 + 1);
                            break positionBody;
                        }
                        this.frames.setPosition((this.posX >> 4) - this.frames.width / 2, (this.posY >> 4) - this.frames.height / 2);
                        break positionBody;
                    }
                    if (this.hit) {
                        ++this.subTick;
                        // subTick reaches 2 on every second call, so the effect plays at half the
                        // tick rate.
                        if (this.subTick > 1) {
                            this.subTick = 0;
                            ++this.effectIndex;
                            // When the effect runs past its last frame the monster hides and
                            // clears hit, and onHit then ignores it for good because it is no
                            // longer visible.
                            if (this.effectIndex >= this.effect.sequence.length) {
                                this.visible = false;
                                this.hit = false;
                            }
                            else {
                                this.effect.setFrame(this.effectIndex);
                            }
                        }
                        this.effect.setPosition((this.posX >> 4) - this.effect.width / 2, (this.posY >> 4) - this.effect.height / 2);
                    }
                    break positionBody;
                case 6:
                    if (this.visible) {
                        // Kind 6 advances its body every tick while visible and never repositions
                        // it here.
                        this.bodyFrame = (this.bodyFrame + 1) % this.body.sequence.length;
                        this.body.setFrame(this.bodyFrame);
                        return;
                    }
                    return;
                case 11:
                    // A hidden kind 11 still animates while hit, because its hit sequence ends by
                    // toggling visibility.
                    if (!this.visible && !this.hit) {
                        return;
                    }
                    // The counter runs to twice the sequence length because draw shows frame
                    // bodyFrame >> 1, holding each body frame for two ticks.
                    this.bodyFrame = (this.bodyFrame + 1) % (this.body.sequence.length * 2);
                    if (this.hit) {
                        // The sequence ends once partC has shown all its frames. Visibility then
                        // flips, hit clears and all three steps restart at 0.
                        if (this.stepC >= this.partC.sequence.length) {
                            this.visible = !this.visible;
                            this.hit = false;
                            this.stepA = (this.stepB = (this.stepC = 0));
                            return;
                        }
                        if (this.stepA < this.partA.sequence.length) {
                            this.partA.setFrame(this.stepA);
                        }
                        // partB starts after partA has shown two frames and partC after partB has
                        // shown two, so the three layers overlap in a cascade.
                        if (this.stepA >= 2 && this.stepB < this.partB.sequence.length) {
                            this.partB.setFrame(this.stepB);
                            ++this.stepB;
                        }
                        if (this.stepB >= 2 && this.stepC < this.partC.sequence.length) {
                            this.partC.setFrame(this.stepC);
                            ++this.stepC;
                        }
                        ++this.stepA;
                        return;
                    }
                    return;
                case 12:
                    for (int i = 0; i < this.pieces.length / 4; ++i) {
                        // Each piece's size bounces between the limits: a size of 7 with step +2
                        // climbs 9, 11, 13, 15, then the step flips and the size falls to 5 before
                        // rising again.
                        if (this.pieces[i * 4 + 2] <= 5 || this.pieces[i * 4 + 2] >= 15) {
                            this.pieces[i * 4 + 3] *= -1;
                        }
                        this.pieces[i * 4 + 2] += this.pieces[i * 4 + 3];
                    }
                    // The core oscillates between 62 and 70, one unit per tick.
                    if (this.coreSize <= 62 || this.coreSize >= 70) {
                        this.coreStep *= -1;
                    }
                    this.coreSize += this.coreStep;
                    // The ring's first tick hits 38 and flips the steps, so it narrows 2 and grows
                    // 1 in height per tick. Width goes from 38 to 8 while height goes from 9 to
                    // 24, then the pattern reverses.
                    if (this.ringSize <= 9 || this.ringSize >= 38) {
                        this.ringStep *= -1;
                        this.ringStepY *= -1;
                    }
                    this.ringSize += this.ringStep;
                    this.ringHeight += this.ringStepY;
                    return;
                case 14:
                    break positionBody;
                case 15:
                    // Adding 23 modulo 24 steps backwards, so kind 15's rings shrink while kind
                    // 16's grow by one pixel per tick.
                    this.bodyFrame = (this.bodyFrame + 23) % 24;
                    return;
                case 16:
                    this.bodyFrame = (this.bodyFrame + 1) % 24;
                    return;
                case 26:
                case 27:
                case 28:
                    if (this.shakeTimer > 0) {
                        // Each of shakeX and shakeY gets a fresh random offset from
                        // GameEngine.random(-1, 1) for as long as the timer runs.
                        this.shakeX = GameEngine.random(-1, 1);
                        this.shakeY = GameEngine.random(-1, 1);
                        --this.shakeTimer;
                        break;
                    }
                    this.shakeX = (this.shakeY = 0);
                    break;
                default:
                    break;
            }
            if (this.wobbling) {
                // Wobble adds a vertical offset from GameEngine.sinMul. Its angle depends on posX,
                // so objects at different x bob out of step, and wobblePhase advances 2 per tick
                // modulo 72.
                this.body.setPosition((this.posX >> 4) - this.body.width / 2 + this.shakeX, (this.posY >> 4) + GameEngine.sinMul((this.posX + this.wobblePhase) * 10, 2) - this.body.height / 2 + this.shakeY);
                this.wobblePhase = (this.wobblePhase + 2) % 72;
            }
            else {
                this.body.setPosition((this.posX >> 4) - this.body.width / 2 + this.shakeX, (this.posY >> 4) - this.body.height / 2 + this.shakeY);
            }
            return;
        }
        // Reached only by breaking out of positionBody. tick counts 0, 1, 2, so the body frame
        // advances on every third call.
        if (this.visible) {
            if (this.tick > 1) {
                this.tick = 0;
                this.bodyFrame = (this.bodyFrame + 1) % this.body.sequence.length;
                this.body.setFrame(this.bodyFrame);
            }
            else {
                ++this.tick;
            }
        }
    }
    
    /**
     * Paints the current state without changing any counters, except that kind 11 copies its
     * halved body frame counter into the body sprite.
     */
    public final void draw(final Graphics graphics) {
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
                if (this.visible) {
                    this.body.paint(graphics);
                    // The overlay shows until hit, then the effect replaces it over the body.
                    if (!this.hit) {
                        this.frames.paint(graphics);
                    }
                    if (this.hit) {
                        this.effect.paint(graphics);
                        break;
                    }
                    break;
                }
                break;
            case 6:
                if (this.visible) {
                    this.body.paint(graphics);
                    break;
                }
                break;
            case 9:
                if (this.visible) {
                    this.body.paint(graphics);
                    if (this.hit) {
                        this.effect.paint(graphics);
                        break;
                    }
                    break;
                }
                break;
            case 11:
                // This runs even when kind 11 is hidden, so the frame stays in step with animate.
                this.body.setFrame(this.bodyFrame >> 1);
                if (this.hit) {
                    if (this.stepA < this.partA.sequence.length) {
                        // partA is drawn twice, offset above and below the centre by size / 2.
                        // partB is drawn to the left and right, and partC once at the centre.
                        this.partA.setPosition((this.posX >> 4) - this.partA.width / 2, (this.posY >> 4) - (this.partA.height + this.size) / 2);
                        this.partA.paint(graphics);
                        this.partA.setPosition((this.posX >> 4) - this.partA.width / 2, (this.posY >> 4) - (this.partA.height - this.size) / 2);
                        this.partA.paint(graphics);
                    }
                    if (this.stepA > 2 && this.stepB < this.partB.sequence.length) {
                        this.partB.setPosition((this.posX >> 4) - (this.partB.width + this.size) / 2, (this.posY >> 4) - this.partB.height / 2);
                        this.partB.paint(graphics);
                        this.partB.setPosition((this.posX >> 4) - (this.partB.width - this.size) / 2, (this.posY >> 4) - this.partB.height / 2);
                        this.partB.paint(graphics);
                    }
                    if (this.stepB > 2 && this.stepC < this.partC.sequence.length) {
                        this.partC.setPosition((this.posX >> 4) - this.partC.width / 2, (this.posY >> 4) - this.partC.height / 2);
                        this.partC.paint(graphics);
                    }
                }
                if (this.visible) {
                    this.body.paint(graphics);
                }
                break;
            case 12:
                if (this.visible) {
                    // The pieces and the core are filled in one colour and drawn before the body
                    // so they show behind it. The ring is drawn after the body in a second colour,
                    // so it sits on top.
                    graphics.setColor(-16777216);
                    for (int i = 0; i < this.pieces.length / 4; ++i) {
                        graphics.fillArc(this.pieces[i * 4] - this.pieces[i * 4 + 2] / 2, this.pieces[i * 4 + 1] - this.pieces[i * 4 + 2] / 2, this.pieces[i * 4 + 2], this.pieces[i * 4 + 2], 0, 360);
                    }
                    graphics.fillArc((this.posX >> 4) - this.coreSize / 2, (this.posY >> 4) - this.coreSize / 2, this.coreSize, this.coreSize, 0, 360);
                    this.body.paint(graphics);
                    graphics.setColor(-1);
                    graphics.fillArc((this.posX >> 4) - this.ringSize / 2, (this.posY >> 4) - this.ringHeight / 2, this.ringSize, this.ringHeight, 0, 360);
                    break;
                }
                break;
            case 14:
                if (this.visible) {
                    graphics.setColor(-16711936);
                    if (!this.hit) {
                        // The line is dotted until hit. It is always reset to SOLID afterwards so
                        // later drawing is unaffected.
                        graphics.setStrokeStyle(Graphics.DOTTED);
                    }
                    graphics.drawLine(this.startX, this.startY, this.endX, this.endY);
                    graphics.setStrokeStyle(Graphics.SOLID);
                    // The body sprite is painted at each endpoint, offset by size so it is centred
                    // there.
                    this.body.setPosition(this.startX - this.size, this.startY - this.size);
                    this.body.paint(graphics);
                    this.body.setPosition(this.endX - this.size, this.endY - this.size);
                    this.body.paint(graphics);
                    break;
                }
                break;
            case 15:
            case 16:
                if (this.visible) {
                    graphics.setColor(-16777216);
                    // Ring diameters grow by successive even steps: 1, 3, 7, 13, 21, 31, 43, 57,
                    // 73, 91, 111. That gives 11 rings, each widened by bodyFrame.
                    int j = 1;
                    int n = 0;
                    while (j < this.size) {
                        j += n * 2;
                        graphics.drawArc((this.posX >> 4) - (j + this.bodyFrame) / 2, (this.posY >> 4) - (j + this.bodyFrame) / 2, j + this.bodyFrame, j + this.bodyFrame, 0, 360);
                        ++n;
                    }
                    break;
                }
                break;
            default:
                if (this.visible) {
                    this.body.paint(graphics);
                    break;
                }
                break;
        }
    }
    
    /**
     * Applies the effect of the player touching this object. The argument is cast to Player2
     * before any check, so every caller must pass a Player2.
     */
    public final void onHit(final Entity entity) {
        final Player2 player = (Player2)entity;
        // Once hit, an object ignores further contact until its hit state clears. Hidden objects
        // are always ignored.
        if (this.hit || !this.visible) {
            return;
        }
        switch (this.kind) {
            case 0: {
                this.hit = true;
                player.score += 100;
                break;
            }
            case 1: {
                this.hit = true;
                player.score += 250;
                break;
            }
            case 2: {
                player.score += 25;
                GameEngine.setPowerUp(this.kind);
                GameEngine.empActive = true;
                this.hit = true;
                break;
            }
            case 3: {
                this.hit = true;
                player.score += 25;
                player.shotsLeft += 3;
                break;
            }
            case 4: {
                player.score += 25;
                GameEngine.setPowerUp(this.kind);
                // Kinds 4, 5, 6 and 7 call back into the player's own onHit with this object.
                entity.onHit(this);
                this.hit = true;
                break;
            }
            case 5: {
                player.score += 25;
                GameEngine.setPowerUp(this.kind);
                GameEngine.slowActive = true;
                entity.onHit(this);
                this.hit = true;
                break;
            }
            case 6: {
                // Kind 6 never sets hit, so it calls back into the player on every contact while
                // visible.
                entity.onHit(this);
                break;
            }
            case 7: {
                GameEngine.setPowerUp(this.kind);
                entity.onHit(this);
                this.hit = true;
                player.score += 25;
                break;
            }
            // Kinds 11 and 14 take no action on contact, and neither do kinds not listed here.
            case 11: {
                break;
            }
            case 14: {
                break;
            }
        }
    }
    
    static {
        // Eight x, y pairs: four points 33 pixels from the centre along the axes and four at 23,
        // 23 on the diagonals.
        Monster.pieceOffsets = new byte[] { 0, -33, 23, -23, 33, 0, 23, 23, 0, 33, -23, 23, -33, 0, -23, -23 };
    }
}
