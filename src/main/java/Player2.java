import javax.microedition.lcdui.Graphics;

/**
 * The player's blob (kind 17). GameEngine launches it from the cannon; it slides, slows down by
 * friction and comes to rest at its trap point, reacts to what it touches and shows its mood with
 * eyes and mouth. Sprites are those of GameEngine.resourceGroups[17].
 */
public final class Player2 extends Entity {
    /**
     * Frames the radar under the cannon still blinks; set when aiming starts.
     */
    public static int radarBlinkFrames;
    /**
     * Glue: passing over the current target holds the blob on it (GameEngine stops it).
     */
    public static boolean glued;
    /**
     * Immunity: a shield guards the blob from mines, bombs and black holes.
     */
    public static boolean immune;
    public int trapX;
    public int trapY;
    public boolean shakeActive;
    public boolean dragActive;
    /**
     * Frozen by a bomb: the blob cannot move or fire.
     */
    public boolean frozen;
    /**
     * The blob is lost: blown up by a mine or swallowed by a black hole. The level fails.
     */
    public boolean lost;
    public boolean bumped;
    public int shotsLeft;
    public int score;
    public int hitLevel;
    public int idleTime;
    /**
     * The mood once the level is decided: 11 won, 2 lost.
     */
    public int outcome;
    public int bounceCount;
    public int flipSpeedX;
    public int flipSpeedY;
    public int flipAngleX;
    public int flipAngleY;
    private Entity warp;
    private int freezeTicks;
    private int shakeTicks;
    private int effectFrame;
    private SpriteAnimation effect;
    private SpriteAnimation body;
    private SpriteAnimation shield;
    private SpriteAnimation mineShield;
    private SpriteAnimation radar;
    private SpriteAnimation[] eyes;
    private SpriteAnimation[] mouths;
    private SpriteAnimation[] trail;
    private SpriteAnimation[] slowTrail;
    private int[] trailPoints = new int[6];

    public Player2(int x, int y) {
        super(x, y, 17);
        body = GameScreen2.loadSprite(1);
        shield = GameScreen2.loadSprite(9);
        mineShield = GameScreen2.loadSprite(37);
        radar = GameScreen2.loadSprite(28);
        // normal, dizzy, fear, left, right
        eyes = new SpriteAnimation[] { GameScreen2.loadSprite(16), GameScreen2.loadSprite(33), GameScreen2.loadSprite(50), GameScreen2.loadSprite(25), GameScreen2.loadSprite(26) };
        // normal, left, right, scream
        mouths = new SpriteAnimation[] { GameScreen2.loadSprite(46), GameScreen2.loadSprite(64), GameScreen2.loadSprite(63), GameScreen2.loadSprite(68) };
        trail = new SpriteAnimation[] { GameScreen2.loadSprite(69), GameScreen2.loadSprite(71), GameScreen2.loadSprite(73) };
        slowTrail = new SpriteAnimation[] { GameScreen2.loadSprite(70), GameScreen2.loadSprite(72), GameScreen2.loadSprite(74) };
        // The blob touches with its inner two thirds.
        width = (body.width * 2 / 3) << 4;
        height = (body.height * 2 / 3) << 4;
    }

    public void reset() {
        super.reset();
        trapX = posX;
        trapY = posY;
        shakeActive = dragActive = frozen = lost = bumped = false;
        score = hitLevel = idleTime = outcome = bounceCount = 0;
        flipAngleX = flipAngleY = 180;
        warp = null;
        effect = null;
        for (int i = 0; i < trailPoints.length; i++) {
            trailPoints[i] = i % 2 == 0 ? posX : posY;
        }
    }

    /**
     * Frozen, it stays; slowed, it makes half the way.
     */
    public void move() {
        dragActive = false;
        if (frozen || lost) {
            velX = velY = 0;
        }
        int div = GameEngine.slowActive ? 2 : 1;
        prevX = posX;
        prevY = posY;
        posX += velX / div;
        posY += velY / div;
    }

    public void bounce() {
        super.bounce();
        bounceCount++;
    }

    /**
     * Contact is ignored until the blob has left the portal it came out of.
     */
    public boolean isAirborne() {
        return warp != null;
    }

    public void tick() {
        // Friction: a twelfth of the speed is lost each frame, so the blob comes to rest.
        velX = velX * 11 / 12;
        velY = velY * 11 / 12;
        if (!dragActive) {
            trapX = posX;
            trapY = posY;
        }
        if (shakeActive && ++shakeTicks > 8) {
            shakeActive = false;
            shakeTicks = 0;
        }
        if (frozen && --freezeTicks <= 0) {
            frozen = false;
        }
        if (warp != null && !warp.collidesWith(this)) {
            warp = null;
        }
        if (radarBlinkFrames > 0) {
            radarBlinkFrames--;
        }
        if (flipAngleX < 180) {
            flipAngleX = Math.min(180, flipAngleX + flipSpeedX);
        }
        if (flipAngleY < 180) {
            flipAngleY = Math.min(180, flipAngleY + flipSpeedY);
        }
        bumped = false;
        idleTime++;
        if (posX != trailPoints[0] || posY != trailPoints[1]) {
            System.arraycopy(trailPoints, 0, trailPoints, 2, 4);
            trailPoints[0] = posX;
            trailPoints[1] = posY;
        }
    }

    public void onHit(Entity e) {
        int dx = e.posX - posX;
        int dy = e.posY - posY;
        int dist = GameEngine.isqrt((dx >> 4) * (dx >> 4) + (dy >> 4) * (dy >> 4));
        switch (e.kind) {
        case 4:
            immune = true;
            break;
        case 7:
            glued = true;
            break;
        case 6:
            if (e.partner != null) {
                posX = prevX = trapX = e.partner.posX;
                posY = prevY = trapY = e.partner.posY;
                warp = e.partner;
                startEffect(21);
            }
            break;
        case 9:
            // EMP keeps the mines from going off.
            if (!e.hit && !GameEngine.empActive) {
                e.hit = true;
                shock();
                if (immune) {
                    push(dx, dy, dist, -96);
                } else {
                    lose(11);
                }
            }
            break;
        case 10:
        case 12:
            // Inside the ring gravity pulls towards the centre; the black hole pulls harder and
            // swallows what reaches its core, the moon's surface throws the blob back.
            push(dx, dy, dist, e.kind == 10 ? 3 : 6);
            if (dist << 4 < e.width / 2 + width / 2) {
                if (e.kind == 12 && !immune) {
                    posX = e.posX;
                    posY = e.posY;
                    lose(21);
                } else {
                    bumped = true;
                    shock();
                }
            }
            break;
        case 11:
            // A hit near the middle of the target is the better one.
            hitLevel = Math.max(hitLevel, dist * 2 <= e.size ? 2 : 1);
            break;
        case 13:
            bumped = true;
            shock();
            break;
        case 15:
            // The vortex draws the blob to its middle; once the blob is slow and within 12 pixels,
            // which holds the whole zone where the pull no longer beats friction, it is taken half
            // the rest of the way each frame and held there. A fast shot escapes, and move() lets
            // go of a blob that left.
            velX += dx / 64;
            velY += dy / 64;
            if (dist < 12 && Math.abs(velX) < 16 && Math.abs(velY) < 16) {
                velX = velY = 0;
                posX += dx / 2 + dx % 2;
                posY += dy / 2 + dy % 2;
            }
            trapX = e.posX;
            trapY = e.posY;
            dragActive = posX != e.posX || posY != e.posY;
            break;
        case 16:
            velX -= dx / 64;
            velY -= dy / 64;
            break;
        case 18:
        case 19:
            if (e.active) {
                Character rock = (Character) e;
                rock.active = false;
                rock.exploding = true;
                rock.spawnParticles(posX >> 4, posY >> 4);
                for (int i = 0; i < rock.children.length; i++) {
                    Entity piece = rock.children[i];
                    int angle = i * 360 / rock.children.length + 45;
                    piece.reset();
                    piece.posX = rock.posX;
                    piece.posY = rock.posY;
                    piece.velX = GameEngine.sinMul(angle, 48);
                    piece.velY = GameEngine.cosMul(angle, 48);
                }
                bumped = true;
                shock();
            }
            break;
        case 30:
            if (!e.hit) {
                e.hit = true;
                shock();
                if (!immune) {
                    frozen = true;
                    freezeTicks = 36;
                }
            }
            break;
        default:
            if (e.kind >= 20 && e.kind <= 28) {
                bumped = true;
                shock();
                if (e.kind >= 26) {
                    ((Monster) e).shakeTimer = 10;
                }
            }
            break;
        }
    }

    /**
     * Adds speed towards (positive force) or away from (negative) the point dx, dy away, dist
     * pixels off.
     */
    private void push(int dx, int dy, int dist, int force) {
        int len = Math.max(1, dist);
        velX += (dx >> 4) * force / len;
        velY += (dy >> 4) * force / len;
    }

    private void lose(int spriteId) {
        lost = true;
        velX = velY = 0;
        startEffect(spriteId);
    }

    private void startEffect(int spriteId) {
        effect = GameScreen2.loadSprite(spriteId);
        effectFrame = 0;
    }

    /**
     * A hit shakes the phone when effects are on.
     */
    private static void shock() {
        if (GameScreen2.fxEnabled) {
            Main.display.vibrate(150);
        }
    }

    public void animate() {
        if (effect != null) {
            if (effectFrame < effect.sequence.length) {
                effect.setFrame(effectFrame);
            }
            effectFrame++;
            if (effectFrame > effect.sequence.length && !lost) {
                effect = null;
            }
        }
        // Squashed along an axis right after bouncing off a wall on it.
        body.setFrame(flipAngleX < 90 ? 1 : flipAngleY < 90 ? 2 : 0);
    }

    /**
     * The radar under the cannon marks the way to the current target; it blinks while aiming
     * starts.
     */
    public void render(Graphics g) {
        if (GameEngine.goalPoint != null && (radarBlinkFrames / 4) % 2 == 0) {
            radar.setPosition(GameEngine.goalPoint[0] - radar.width / 2, GameEngine.goalPoint[1] - radar.height / 2);
            radar.paint(g);
        }
    }

    public void draw(Graphics g) {
        int px = posX >> 4;
        int py = posY >> 4;
        if (effect != null) {
            effect.setPosition(px - effect.width / 2, py - effect.height / 2);
            effect.paint(g);
            if (lost) {
                return;
            }
        }
        boolean moving = Math.abs(velX) >= 2 || Math.abs(velY) >= 2;
        for (int i = 2; moving && i >= 0; i--) {
            SpriteAnimation dot = (GameEngine.slowActive ? slowTrail : trail)[i];
            dot.setPosition((trailPoints[i * 2] >> 4) - dot.width / 2, (trailPoints[i * 2 + 1] >> 4) - dot.height / 2);
            dot.paint(g);
        }
        if (shakeActive) {
            px += shakeTicks % 2 == 0 ? 1 : -1;
        }
        body.setPosition(px - body.width / 2, py - body.height / 2);
        body.paint(g);
        boolean afraid = dragActive || outcome == 2;
        int look = velX < -8 ? 1 : velX > 8 ? 2 : idleTime > 60 ? 1 + idleTime / 12 % 2 : 0;
        SpriteAnimation eye = frozen || bounceCount > 3 && moving ? eyes[1] : afraid ? eyes[2] : look > 0 ? eyes[2 + look] : eyes[0];
        SpriteAnimation mouth = afraid ? mouths[3] : mouths[look];
        eye.setPosition(px - eye.width / 2, py - body.height / 4 - eye.height / 2);
        eye.paint(g);
        // The plain mouth smiles (frame 1) once the level is won.
        mouth.setFrame(mouth == mouths[0] && outcome == 11 ? 1 : 0);
        mouth.setPosition(px - mouth.width / 2, py + body.height / 6);
        mouth.paint(g);
        if (immune) {
            shield.setPosition(px - shield.width / 2, py - shield.height / 2);
            shield.paint(g);
        }
        if (GameEngine.empActive) {
            mineShield.setPosition(px - mineShield.width / 2, py - body.height / 2 - mineShield.height);
            mineShield.paint(g);
        }
    }
}
