/*
 * Handles five kinds of actor, chosen by the kind passed to Entity. Kind 13 walks a path and is
 * drawn from five layered sprites with face, arm and item animations. Kinds 18 and 19 walk paths
 * and own kind-29 children, kind 29 expires after a lifetime, and kind 30 is a projectile that
 * explodes on contact. reset loads sprites, sizes and strength for the kind, and tick, animate,
 * move and draw then run each frame. While inactive, kinds 18 and 19 pass these calls on to their
 * children, and an inactive exploding actor fades out a particle cloud.
 */
import javax.microedition.lcdui.Graphics;

public final class Character extends Entity {

    /**
     * x,y pairs, one per arm frame, added to the body sprite's top-left corner in animate.
     */
    private static byte[] armOffsets = {-11, -3, -11, -4, -11, -3, -11, -4};
    /**
     * One row of item x,y pairs per anim state, read at 2 * itemFrame and added to the body
     * sprite's top-left corner.
     */
    private static byte[][] itemOffsets = {{13, -3, 13, -4, 13, -3, 13, -4}, {13, -3, 13, -4, 13, -3, 13, -4},
            {12, -1, 13, -1, 8, -8, 13, -8}, {13, -3, 13, -4, 13, -3, 13, -4}};
    /**
     * Row used in faceAnim, itemAnim and itemOffsets; it changes only through setAnimState.
     */
    private int animState;
    private SpriteAnimation sprite;
    private SpriteAnimation armSprite;
    private SpriteAnimation itemSprite;
    private SpriteAnimation bodySprite;
    private SpriteAnimation faceSprite;
    private SpriteAnimation explosionSprite;
    private int explosionFrame;
    /**
     * lastPoint and nextPoint are point indices into path, which holds x,y pairs, so point n sits
     * at path[2n] and path[2n+1]; the actor travels from lastPoint toward nextPoint.
     */
    private int lastPoint;
    /**
     * Current speed, which is baseSpeed going forward and fastSpeed after an open path turns back.
     */
    private short speed;
    private short baseSpeed;
    private short fastSpeed;
    private int nextPoint;
    /**
     * Copies of nextPoint, lastPoint and reverse taken at the start of every path step in tick, so
     * bounce can undo that step.
     */
    private int savedNextPoint;
    private int savedLastPoint;
    /**
     * For kind 13 this is set before reset as a rate, and reset turns it into the count the spawn
     * counter in tick waits for.
     */
    public int spawnTime;
    private boolean closedPath;
    private boolean reverse;
    private boolean savedReverse;
    private int spriteFrame;
    private int stateTicks;
    private int faceTick;
    private int faceFrame;
    private int armTick;
    private int armFrame;
    private int itemTick;
    private int itemFrame;
    private int lifetime;
    /**
     * Kinds 18 and 19 build these in reset as inactive kind-29 actors and drive them while the
     * parent itself is inactive.
     */
    public Entity[] children;
    /**
     * Kind 13 only: an inactive kind-30 actor built in reset when spawnTime is positive.
     */
    public Entity spawnedEffect;
    /**
     * Particle x,y pairs in whole pixels; particleCount counts the array entries still shown, two
     * per particle.
     */
    private int[] particles;
    /**
     * RGB colors; draw picks one at random for each particle on every frame.
     */
    private int[] particleColors = {4202496, 6303744, 8404992, 10506240, 10526880, 9474192, 7368816, 5263440};
    // animation tables hold triplets; the second value is the frame, the third its duration in ticks
    private short[][] armAnim = {{0, 0, 8, 0, 0, 8, 0, 1, 8, 0, 0, 8}};
    // here the first value of each triplet selects one of itemSprites
    private short[][] itemAnim = {{0, 0, 8, 0, 0, 8, 0, 1, 8, 0, 0, 8}, {0, 0, 8, 0, 0, 8, 0, 1, 8, 0, 0, 8},
            {1, 0, 8, 1, 1, 8, 2, 0, 8, 2, 1, 8}, {0, 0, 8, 0, 0, 8, 0, 1, 8, 0, 0, 8}};
    private short[][] faceAnim = {{0, 0, 24, 0, 1, 2, 0, 2, 2, 0, 1, 2}, {0, 0, 8, 0, 3, 8},
            {0, 0, 24, 0, 1, 2, 0, 2, 2, 0, 1, 2}, {0, 4, 8, 0, 5, 8}};
    /**
     * Kind 13 item sprites; the first value of the current itemAnim triplet picks one, so state 2
     * switches from sprite 1 to sprite 2 halfway through its four frames.
     */
    private SpriteAnimation[] itemSprites;
    private int particleCount;
    /**
     * Ticks counted since the kind-13 actor last passed its spawn threshold.
     */
    private int spawnCount;
    /**
     * Set when kind 13 completes anim state 2; only reset clears it again.
     */
    public boolean actionFinished;

    /**
     * Used for the kind-29 children and the kind-30 effect, which start at 0,0 and are reset by
     * their owners right after construction.
     */
    private Character(int x, int y, int kind) {
        super(0, 0, kind);
    }

    public Character(int x, int y, int baseSpeed, int fastSpeed, int kind) {
        super(x, y, kind);
        // Speeds are narrowed to short, so values outside the short range wrap.
        this.baseSpeed = (short) baseSpeed;
        this.fastSpeed = (short) fastSpeed;
    }

    // a path whose last point equals its first one is walked in a loop
    private void updateClosedPath() {
        // A path of one point cannot count as closed; for example the three points 0,0 50,0 0,0
        // form a loop.
        if (path != null && path.length > 2 && path[0] == path[path.length - 2] && path[1] == path[path.length - 1]) {
            closedPath = true;
            return;
        }
        closedPath = false;
    }

    public final void reset() {
        super.reset();
        lastPoint = 0;
        if (path != null) {
            // A one-point path gives nextPoint 0, so the actor aims at its own start; any longer
            // path aims at point 1 first.
            nextPoint = Math.min(path.length / 2 - 1, 1);
        }
        savedNextPoint = 0;
        savedLastPoint = 0;
        reverse = false;
        particleCount = 0;
        spawnCount = 0;
        explosionFrame = 0;
        actionFinished = false;
        // Every reset starts the walk forward at baseSpeed.
        speed = baseSpeed;
        switch (kind) {
            case 13:
                if (spawnTime > 0) {
                    // For example a spawnTime of 50 becomes a period of 10 ticks. This conversion
                    // runs on every reset, so calling it twice changes the value again.
                    spawnTime = 500 / spawnTime;
                    spawnedEffect = new Character(0, 0, 30);
                    spawnedEffect.reset();
                    spawnedEffect.active = false;
                }
                updateClosedPath();
                setAnimState(0);
                sprite = GameScreen2.loadSprite(27);
                itemSprites = new SpriteAnimation[]{GameScreen2.loadSprite(54), GameScreen2.loadSprite(65), GameScreen2.loadSprite(61)};
                bodySprite = GameScreen2.loadSprite(67);
                faceSprite = GameScreen2.loadSprite(45);
                armSprite = GameScreen2.loadSprite(55);
                break;
            case 18:
                sprite = GameScreen2.loadSprite(12);
                updateClosedPath();
                break;
            case 19:
                sprite = GameScreen2.loadSprite(20);
                updateClosedPath();
                break;
            case 29:
                sprite = GameScreen2.loadSprite(29);
                lifetime = 100;
                break;
            case 30:
                sprite = GameScreen2.loadSprite(40);
                // Kind 30 uses speed 5 whatever speeds the constructor received.
                baseSpeed = 5;
                speed = 5;
                explosionSprite = GameScreen2.loadSprite(11);
                break;
            default:
                break;
        }
        // Sizes and strength are set in a second switch so kinds 18 and 19 can build their
        // children and then fall through to the shared sprite-size code.
        switch (kind) {
            case 13:
                width = 288;
                height = 288;
                strength = 1000;
                collisionWidth = width / 2;
                break;
            case 18:
            case 19:
                if (kind == 18) {
                    children = new Entity[4];
                } else {
                    children = new Entity[2];
                }
                for (int i = 0; i < children.length; i++) {
                    children[i] = new Character(0, 0, 29);
                    children[i].reset();
                    children[i].active = false;
                }
                // fall through
            case 29:
            case 30:
                // sizes are kept in 1/16 pixel
                width = sprite.width << 4;
                height = sprite.height << 4;
                // Of the kinds reaching this point, only 30 gets strength 10; 18, 19 and 29 get 5.
                if (kind != 29 && kind != 18 && kind != 19) {
                    strength = 10;
                } else {
                    strength = 5;
                }
                break;
            default:
                break;
        }
        collisionWidth = width;
    }

    /**
     * Advances the actor one game tick after Entity.tick; the path step here only recomputes velX
     * and velY toward the next point.
     */
    public final void tick() {
        if (active) {
            super.tick();
            switch (kind) {
                case 13:
                case 18:
                case 19: {
                    savedNextPoint = this.nextPoint;
                    savedLastPoint = lastPoint;
                    savedReverse = reverse;
                    // The next point counts as reached once it is within one step on both axes.
                    // The actor then snaps onto that point and heads for the one after it.
                    if (Math.abs(posX - (path[2 * this.nextPoint] << 4)) <= Math.abs(velX)
                            && Math.abs(posY - (path[2 * this.nextPoint + 1] << 4)) <= Math.abs(velY)) {
                        if (!closedPath) {
                            // On an open path, interior points are passed in the current
                            // direction; at either end the two indices swap and the direction
                            // flips. Example with three points: arriving at point 2 from point 1
                            // gives nextPoint 1, lastPoint 2, reverse true and fastSpeed.
                            if (this.nextPoint < path.length / 2 - 1 && this.nextPoint > 0) {
                                if (reverse) {
                                    this.nextPoint--;
                                    lastPoint--;
                                } else {
                                    this.nextPoint++;
                                    lastPoint++;
                                }
                            } else {
                                int tmp = this.nextPoint;
                                this.nextPoint = lastPoint;
                                lastPoint = tmp;
                                reverse = !reverse;
                                speed = reverse ? fastSpeed : baseSpeed;
                            }
                        } else {
                            // The last point repeats the first, so indices wrap over one fewer
                            // than the point count; with five pairs, point 3 is followed by point
                            // 0.
                            this.nextPoint = (this.nextPoint + 1) % (path.length / 2 - 1);
                            lastPoint = (lastPoint + 1) % (path.length / 2 - 1);
                        }
                        // After the update lastPoint is the point just reached, so this snaps the
                        // actor onto it and drops any overshoot.
                        posX = path[2 * lastPoint] << 4;
                        posY = path[2 * lastPoint + 1] << 4;
                    }
                    // Velocity is rebuilt each tick toward nextPoint and scaled to length speed *
                    // 15, rounded down; with speed 5 the step is 75, so a gap of 300,400 (length
                    // 500) gives 45,60.
                    velX = (path[2 * this.nextPoint] << 4) - posX;
                    velY = (path[2 * this.nextPoint + 1] << 4) - posY;
                    int step = speed * 30 >> 1;
                    int len;
                    if ((len = GameEngine.isqrt(velX * velX + velY * velY)) > 0) {
                        velX = velX * step / len;
                        velY = velY * step / len;
                    } else {
                        velX = 0;
                        velY = 0;
                    }
                    // Spawn timer: counts up each tick and, once past spawnTime, restarts from
                    // zero and starts anim state 2 if the spawned effect is not active.
                    if (spawnedEffect != null && kind == 13) {
                        if (spawnCount > spawnTime) {
                            spawnCount = 0;
                            if (!spawnedEffect.active) {
                                setAnimState(2);
                            }
                            break;
                        }
                        spawnCount++;
                    }
                    break;
                }
                case 29:
                    lifetime--;
                    if (lifetime < 0) {
                        active = false;
                    }
                    break;
                default:
                    break;
            }
            // State 2 ends once its last item frame, index 3, is one tick short of its duration;
            // the actor then returns to state 0 and sets actionFinished.
            switch (kind) {
                case 13:
                    switch (animState) {
                        case 0:
                        case 1:
                            return;
                        case 2:
                            if (itemFrame >= 3 && itemTick >= itemAnim[animState][3 * itemFrame + 2] - 1) {
                                setAnimState(0);
                                actionFinished = true;
                            }
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            return;
        }
        // Inactive parents keep their children ticking, including children that are still
        // exploding.
        switch (kind) {
            case 18:
            case 19:
                for (int i = 0; i < children.length; i++) {
                    if (children[i].active || children[i].exploding) {
                        children[i].tick();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Steps frame counters and places sprites in pixels once per frame; draw relies on itemSprite
     * and the positions set here.
     */
    public final void animate() {
        if (active) {
            switch (kind) {
                case 13: {
                    itemSprite = itemSprites[itemAnim[animState][3 * itemFrame]];
                    // Each track advances once its tick count exceeds the current triplet's
                    // duration and then restarts at zero; frame indices wrap to the start of the
                    // row.
                    if (faceTick > faceAnim[animState][3 * faceFrame + 2]) {
                        faceFrame = (faceFrame + 1) % (faceAnim[animState].length / 3);
                        faceTick = 0;
                    }
                    if (itemTick > itemAnim[animState][3 * itemFrame + 2]) {
                        itemFrame = (itemFrame + 1) % (itemAnim[animState].length / 3);
                        itemTick = 0;
                    }
                    if (armTick > armAnim[0][3 * armFrame + 2]) {
                        armFrame = (armFrame + 1) % (armAnim[0].length / 3);
                        armTick = 0;
                    }
                    armTick++;
                    itemTick++;
                    faceTick++;
                    // The body is centered on posX with its top at posY; the head, face, item and
                    // arm are placed relative to it.
                    bodySprite.setPosition((posX >> 4) - bodySprite.width / 2, posY >> 4);
                    sprite.setPosition(bodySprite.x - 3, bodySprite.y - 19);
                    faceSprite.setPosition(sprite.x + 4, sprite.y + 9);
                    itemSprite.setPosition(bodySprite.x + itemOffsets[animState][2 * itemFrame], bodySprite.y + itemOffsets[animState][2 * itemFrame + 1]);
                    armSprite.setPosition(bodySprite.x + armOffsets[2 * armFrame], bodySprite.y + armOffsets[2 * armFrame + 1]);
                    break;
                }
                case 30:
                    if (exploding) {
                        // After the last explosion frame the projectile becomes inactive and its
                        // frame counter and explosion are reset for the next use.
                        if (explosionFrame >= explosionSprite.sequence.length) {
                            active = false;
                            explosionFrame = 0;
                            exploding = false;
                            return;
                        }
                        // The explosion is centered on the actor and shows one frame per animate
                        // call.
                        explosionSprite.setPosition((posX >> 4) - explosionSprite.width / 2, (posY >> 4) - explosionSprite.height / 2);
                        explosionSprite.setFrame(explosionFrame);
                        explosionFrame++;
                    }
                    // fall through
                case 18:
                case 19:
                case 29: {
                    // Centers the main sprite on the actor and cycles spriteFrame through its
                    // sequence.
                    sprite.setPosition((posX >> 4) - sprite.width / 2, (posY >> 4) - sprite.height / 2);
                    spriteFrame = (spriteFrame + 1) % sprite.sequence.length;
                    return;
                }
                default:
                    break;
            }
            return;
        }
        // Inactive actors of kinds 18, 19 and 29 count the particle cloud down; every other kind
        // returns here.
        switch (kind) {
            case 18:
            case 19:
                for (int i = 0; i < children.length; i++) {
                    if (children[i].active || children[i].exploding) {
                        children[i].animate();
                    }
                }
                break;
            case 29:
                break;
            default:
                return;
        }
        // Two entries per particle, so a full cloud of 60 entries stops exploding on the 31st
        // call.
        particleCount -= 2;
        if (particleCount < 0) {
            exploding = false;
        }
    }

    /**
     * Inactive kinds 18 and 19 move only active children, so children that are just exploding stay
     * where they are.
     */
    public final void move() {
        if (active) {
            super.move();
            return;
        }
        switch (kind) {
            case 18:
            case 19:
                for (int i = 0; i < children.length; i++) {
                    if (children[i].active) {
                        children[i].move();
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void draw(Graphics g) {
        if (active) {
            switch (kind) {
                // Paint order puts the head sprite at the back, then the body, arm and item, with
                // the face on top.
                case 13:
                    sprite.setFrame(spriteFrame);
                    sprite.paint(g);
                    bodySprite.paint(g);
                    armSprite.setFrame(armAnim[0][3 * armFrame + 1]);
                    armSprite.paint(g);
                    itemSprite.setFrame(itemAnim[animState][3 * itemFrame + 1]);
                    itemSprite.paint(g);
                    faceSprite.setFrame(faceAnim[animState][3 * faceFrame + 1]);
                    faceSprite.paint(g);
                    return;
                default:
                    // While exploding, the projectile shows only its explosion.
                    if (exploding && explosionSprite != null) {
                        explosionSprite.paint(g);
                        return;
                    }
                    sprite.setFrame(spriteFrame);
                    sprite.paint(g);
                    return;
            }
        }
        switch (kind) {
            case 18:
            case 19:
                for (int i = 0; i < children.length; i++) {
                    if (children[i].active || children[i].exploding) {
                        children[i].draw(g);
                    }
                }
                break;
            default:
                break;
        }
        // Only the first particleCount / 2 particles are drawn, so the cloud thins as animate
        // counts it down.
        if (exploding) {
            // each particle is a small cross that jitters by one pixel per frame
            for (int i = 0; i < particleCount / 2; i++) {
                g.setColor(particleColors[GameEngine.random(0, particleColors.length - 1)]);
                g.drawLine(particles[i * 2] - 1, particles[i * 2 + 1], particles[i * 2] + 1, particles[i * 2 + 1]);
                g.drawLine(particles[i * 2], particles[i * 2 + 1] - 1, particles[i * 2], particles[i * 2 + 1] + 1);
                particles[i * 2] += GameEngine.random(-1, 1);
                particles[i * 2 + 1] += GameEngine.random(-1, 1);
            }
        }
    }

    /**
     * Only kind 30 reacts: contact with any kind but 17 starts the explosion, which animate plays
     * out before deactivating the projectile.
     */
    public final void onHit(Entity other) {
        if (kind == 30 && other.kind != 17) {
            exploding = true;
        }
    }

    /**
     * The path indices and direction saved in tick are restored as well, so an undone move does
     * not skip a waypoint.
     */
    public final void bounce() {
        super.bounce();
        switch (kind) {
            case 13:
                nextPoint = savedNextPoint;
                lastPoint = savedLastPoint;
                reverse = savedReverse;
                // Speed follows the restored direction, as it does in tick.
                speed = reverse ? fastSpeed : baseSpeed;
                break;
            default:
                break;
        }
    }

    /**
     * Replaces any earlier cloud with 30 particles scattered up to 10 pixels on each axis around
     * the actor's own position.
     */
    public final void spawnParticles(int hitX, int hitY) {
        this.particles = new int[60];
        for (int i = 0; i < this.particles.length / 2; i++) {
            particles[i * 2] = (posX >> 4) + GameEngine.random(-10, 10);
            particles[i * 2 + 1] = (posY >> 4) + GameEngine.random(-10, 10);
        }
        particleCount = this.particles.length;
    }

    /**
     * Resets every animation counter so a new state starts at its first frames; asking for the
     * current state changes nothing.
     */
    public final void setAnimState(int state) {
        // state 2 is not interrupted by state 1
        if (animState != state && (animState != 2 || state != 1)) {
            animState = state;
            faceFrame = 0;
            faceTick = 0;
            armFrame = 0;
            armTick = 0;
            itemFrame = 0;
            itemTick = 0;
            spriteFrame = 0;
            stateTicks = 0;
            return;
        }
    }
}
