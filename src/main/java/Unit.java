/*
 * Models a ship that sails with the wind, turns toward target headings, and fires one projectile
 * at a time. Positions are fixed point at 64 units per pixel, and headings run 0–255 for a full
 * turn. decide picks a new target heading when the unit has stalled, or aims at the other unit
 * when aggressive. steer moves the unit and turns it 10 units at a time toward that target, firing
 * any pending side shot once aligned. updateShot ages the shot and applies damage on a hit.
 * loadState restores fields from a saved text record.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Unit extends Positioned {
    int speed, heading;
    int armor;
    int cash, typeId;
    int minSpeed, maxSpeed;
    int health;
    /**
     * Six equipment slots are held in parallel arrays of type, count and value. Type -1 marks an
     * empty slot, and the first slot starts as type 12.
     */
    int slotTypes[] = new int[]{
        12, -1, -1, -1, -1, -1
    };
    int slotCounts[] = new int[]{
        0, 0, 0, 0, 0, 0
    };
    int slotValues[] = new int[]{
        0, 0, 0, 0, 0, 0
    };
    /**
     * A targetHeading of -1 means no turn is in progress.
     */
    int targetHeading = -1;
    int turnStep = 0;
    int turnLimit;
    /**
     * A nonzero pendingAction means a shot is fired when the current turn ends.
     */
    int pendingAction = 0;
    int angleDiff = -1;
    Projectile shot;
    ArcadeGame game;
    int unitId = 0;
    /**
     * The frame at which a stalled unit began its escape turn; 0 means no such turn.
     */
    int lastActionTick = 0;
    boolean aggressive = false;
    boolean moved = false;
    int healthPercent = 100;

    public Unit(ArcadeGame game, int x, int y, int cash, int typeId, int minSpeed, int maxSpeed, int health, int unitId) {
        super(x, y);
        this.cash = cash;
        this.typeId = typeId;
        this.game = game;
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.health = health;
        this.unitId = unitId;
    }

    /**
     * Reads the integer before the first ';'. A string without ';' makes substring throw, and
     * non-digits make valueOf throw.
     */
    public int parseNumber(String str) {
        return Integer.valueOf(str.substring(0, str.indexOf(";"))).intValue();
    }

    /**
     * Reads a ';'-separated record in fixed order: type, x, y, heading, cash, health, armor,
     * health percent, then type, count and value for each of the six slots. Every field, the last
     * included, must end in ';'.
     */
    public void loadState(String def) {
        typeId = parseNumber(def);
        def = def.substring(def.indexOf(";") + 1);
        x = parseNumber(def);
        def = def.substring(def.indexOf(";") + 1);
        y = parseNumber(def);
        def = def.substring(def.indexOf(";") + 1);
        heading = parseNumber(def);
        def = def.substring(def.indexOf(";") + 1);
        cash = parseNumber(def);
        def = def.substring(def.indexOf(";") + 1);
        health = parseNumber(def);
        def = def.substring(def.indexOf(";") + 1);
        armor = parseNumber(def);
        def = def.substring(def.indexOf(";") + 1);
        healthPercent = parseNumber(def);
        def = def.substring(def.indexOf(";") + 1);
        for (int i = 0; i < slotTypes.length; i++) {
            slotTypes[i] = parseNumber(def);
            def = def.substring(def.indexOf(";") + 1);
            slotCounts[i] = parseNumber(def);
            def = def.substring(def.indexOf(";") + 1);
            slotValues[i] = parseNumber(def);
            def = def.substring(def.indexOf(";") + 1);
        }
    }
    public void draw(Graphics g, int x, int y) {
        // Adding 16 centres each of the eight 32-unit sprite frames on its heading. For example,
        // heading 250 gives (266 % 256) / 32 = frame 0.
        int frame = (heading + 16) % 256;
        game.shipSprite.setTile(frame / 32);
        // The frame's bottom edge is placed eight pixels below the unit's point, centred
        // horizontally.
        game.shipSprite.setOffset(super.x / 64 + x - game.shipSprite.getFrameWidth() / 2, this.y / 64 + y - game.shipSprite.getFrameHeight() + 8);
        game.shipSprite.draw(g);
    }

    public boolean fire(int action) {
        // Only one shot exists at a time, and none is fired without armor. The unit's armor
        // becomes the shot's power.
        if (shot == null&&armor>0) {
            int shotHeading = heading;
            // RIGHT fires at heading minus 64 and LEFT at heading plus 64, each a quarter turn off
            // the bow.
            if (action == Canvas.RIGHT)
                shotHeading = (heading + 256 - 64) % 256;
            else if (action == Canvas.LEFT)
                shotHeading = (heading + 64) % 256;
            shot = new Projectile(game, super.x, this.y, shotHeading, armor);
            game.shotSprite.setVisible(true);
            return true;
        }
        return false;
    }

    int angleDiff(int heading, int desiredHeading) {
        // Gives the shortest difference around the circle, so 10 and 250 are 16 apart.
        int diff = Math.abs(heading - desiredHeading);
        if (diff >= 256 / 2)
            diff = 256 - diff;
        return diff;
    }
    /**
     * Speed grows with the angle to the wind: at 0 off it is minSpeed, at 64 off maxSpeed, scaled
     * by (6+2*windStrength)/10; past a quarter turn it drops but never below 42.
     */
    public void steer(int windHeading, int windStrength, Unit otherUnit) {
        int diff = Math.abs(heading - windHeading);
        if (diff > 256 / 2)
            diff = 256 - diff;
        // With minSpeed 40, maxSpeed 80, diff 32 and windStrength 2, speed is (40 + 40*32/64) *
        // 10/10 = 60.
        if (diff <= 256 / 4)
            speed = (minSpeed + (maxSpeed - minSpeed) * diff / (256 / 4)) * (6 + 2 * windStrength) / 10;
        else
            speed = Math.max(Math.max(0, maxSpeed * (64 - diff) / 32 + maxSpeed) * (6 + 2 * windStrength) / 10, 42);
        // sineTable is scaled to 127; heading+64 gives the cosine. Positions are
        // clamped to 720x360 pixels.
        int newX = Math.min(720 * 64, Math.max(0, super.x + game.sineTable[(heading + 64) % 256] * speed / 127));
        int newY = Math.min(360 * 64, Math.max(0, this.y - game.sineTable[heading] * speed / 127));
        // moved records whether this step was taken, and decide treats a unit that did not move as
        // stalled.
        if (moved = game.isWalkable(newX / 64 / game.tileSize, newY / 64 / game.tileSize, otherUnit)) {
            super.x = newX;
            this.y = newY;
        }
        if (targetHeading >= 0) {
            turnLimit = 10;
            angleDiff = angleDiff(heading, targetHeading);
            // Once the heading is within 10 of the target, the turn ends and any pending shot is
            // fired toward the hero's side.
            if (angleDiff <= turnLimit) {
                if (pendingAction > 0) {
                    Positioned h = game.hero;
                    int dx = h.x - super.x, dy = h.y - this.y;
                    int q = distance(super.x, this.y, h.x, h.y);
                    int toHero = game.computeDirection(10, 0, dx, dy, 10, q);
                    // The direction is mirrored to 256 minus itself when the hero has a larger y
                    // than this unit.
                    if (h.y > this.y)
                        toHero = 256 - toHero;
                    // If turning from the current heading by the gap lands on toHero, LEFT is
                    // chosen; otherwise RIGHT is chosen.
                    if ((this.heading + angleDiff(toHero, this.heading)) % 256 == toHero)
                        pendingAction = Canvas.LEFT;
                    else
                        pendingAction = Canvas.RIGHT;
                    fire(pendingAction);
                    pendingAction = 0;
                }
                targetHeading = -1;
                angleDiff = -1;
                return;
            }
            // Turns the short way: +10 when adding the gap reaches the target, otherwise -10,
            // written as +246 mod 256.
            if ((this.heading + angleDiff) % 256 == targetHeading)
                turnStep = turnLimit;
            else
                turnStep = 256 - turnLimit;
            this.heading = (this.heading + turnStep) % 256;
        }
    }
    // Integer square root, one binary digit per step
    static final int isqrt(long n) {
        long g = 0;
        // Builds sixteen result bits from 0x8000 down, so the floor root is exact while n is below
        // 2^32; for example, isqrt(100) is 10.
        long c = 0x8000;
        long shift = 15;
        do {
            long t = (g << 1) + c << (int)shift--;
            if (n >= t) {
                g += c;
                n -= t;
            }
        } while ((c >>= 1) > 0);
        return (int)g;
    }
    public static int distance(int x1, int y1, int x2, int y2) {
        // Casts to long before squaring so that large fixed-point gaps do not overflow int.
        return isqrt((long)(x1 - x2) * (x1 - x2) + (long)(y1 - y2) * (y1 - y2));
    }
    public void decide(Unit otherUnit) {
        // A turn started because the unit stalled blocks new decisions for 40 frames.
        if (game.frame - lastActionTick > 40 && lastActionTick != 0) {
            lastActionTick = 0;
        }
        // A moving unit keeps its course. A stalled one turns to its heading plus 100 plus a
        // random amount and starts the 40-frame wait.
        if ((speed != 0 && moved) || lastActionTick != 0) {
            if (lastActionTick != 0)
                return;
            lastActionTick = 0;
        } else {
            targetHeading = (heading + 100 + MainMidlet.random(56)) % 256;
            lastActionTick = game.frame;
            return;
        }
        if (targetHeading != -1)
            return;
        // Units that are not aggressive never aim. Aggressive ones aim when random(20) is below
        // 10.
        if (MainMidlet.random(aggressive ? 20 : 50) < 10 && aggressive) {
            int dx = otherUnit.x - super.x, dy = otherUnit.y - this.y;
            int q = distance(otherUnit.x, otherUnit.y, super.x, this.y);
            if (q == 0)
                return;
            // ox and oy are the current velocity, with y negated the same way steer moves.
            int ox = game.sineTable[(heading + 64) % 256] * speed / 127, oy = -game.sineTable[heading] * speed / 127;
            targetHeading = game.computeDirection(ox, oy, dx, dy, speed, q);
            int toTarget = game.computeDirection(1, 0, dx, dy, 1, q);
            if (dy > 0)
                toTarget = 256 - toTarget;
            // The computed direction is used as a turn amount, and the sign whose result lands
            // within 2 of toTarget is kept.
            if (Math.abs(((this.heading + targetHeading) % 256) - toTarget) < 2)
                targetHeading = (this.heading + targetHeading) % 256;
            else
                targetHeading = (this.heading + 256 - targetHeading) % 256;
            // In this branch the unit turns a quarter turn away from its aim, so the matching side
            // shot points back along the aim. Otherwise it keeps the aim, or turns away when the
            // other unit has more health.
            if (MainMidlet.random(12) < 9) {
                pendingAction = MainMidlet.random(2) == 0 ? Canvas.LEFT : Canvas.RIGHT;
                targetHeading = (targetHeading + (pendingAction == Canvas.LEFT ? 192 : 64)) % 256;
            } else {
                if (otherUnit.health > health)
                    targetHeading = (targetHeading + 128) % 256;
            }
        }
    }
    /**
     * Adds up the counts of non-empty slots only.
     */
    public int countSlots() {
        int count = 0;
        for (int i = 0; i < slotTypes.length; i++)
            if (slotTypes[i] != -1)
                count += slotCounts[i];
        return count;
    }
    public boolean updateShot(Unit otherUnit) {
        if (shot == null)
            return false;
        boolean hit = false;
        // A hit counts only before age 14, and it fixes the shot's travel at hitTick.
        shot.age += 1;
        // hitRange is in pixels, so it is multiplied by 64 to match fixed-point positions.
        if (otherUnit != null && distance(otherUnit.x, otherUnit.y, shot.pixelX, shot.pixelY) < game.hitRange * 64) {
            if (shot.hitTick == 0 && shot.age < 3 + 11) {
                hit = true;
                shot.hitTick = shot.age - 1;
            }
        }
        // The shot ends once its age passes 19, or 8 steps after a hit.
        if (shot.age > 3 + 16 || (shot.hitTick != 0 && shot.age > shot.hitTick + 8)) {
            shot = null;
        }
        // With no target the shot still ages and expires, but it never hits anything.
        if (otherUnit == null)
            return false;
        if (hit) {
            // Power 100 with a roll of 20 takes (30+20)*100/100 = 50 health. Armor loses a smaller
            // share of power, from 5% upward.
            otherUnit.health = Math.max(0, otherUnit.health - shot.power * (30 + MainMidlet.random(60)) / 100);
            otherUnit.healthPercent = otherUnit.health * 100 / game.maxHealth[otherUnit.typeId];
            otherUnit.armor = Math.max(0, otherUnit.armor - shot.power * (5 + MainMidlet.random(10)) / 100);
            // At or below 15% of the type's full health, or with no armor left, the target dies and
            // this unit's matching slot gains a tick, capped at 20.
            if (otherUnit.health <= game.maxHealth[otherUnit.typeId] * 15 / 100 || otherUnit.armor == 0) {
                for (int j = 0; j < game.unitSlots.size(); j++) {
                    Casino s = (Casino)game.unitSlots.elementAt(j);
                    if (s.id == unitId) {
                        s.ticks = Math.min(s.ticks + 1, 20);
                        break;
                    }
                }
                otherUnit.unitId = 0; // Killed!
                // Only killing a unit other than the hero opens the result menu.
                if (otherUnit != game.hero)
                    game.showResultMenu();
                return hit;
            }
        }
        return hit;
    }
}
