/*
 * Draws a shot that travels out from its firing point along its heading. Positions are fixed
 * point, 64 units per pixel. The offset grows with age up to 14 steps, or stops growing at hitTick
 * once a hit is recorded. The shared shot sprite's tile steps through flight frames and then
 * impact frames.
 */
import javax.microedition.lcdui.Graphics;

public class Projectile extends Positioned {
    int power;
    public int age;
    int pixelX, pixelY;
    public int hitTick;
    int heading;
    ArcadeGame game;
    public Projectile(ArcadeGame game, int x, int y, int heading, int power) {
        super(x, y);
        this.age = 2;
        this.hitTick = 0;
        this.game = game;
        this.heading = heading;
        this.power = power;
    }
    public void draw(Graphics g, int x, int y) {
        // Each step moves sineTable*180/127 units, so a full sine of 127 gives 180 units, about
        // 2.8 pixels, per step.
        pixelX = super.x + Math.min(14, (hitTick != 0) ? Math.min(hitTick, age) : age) * (game.sineTable[(heading + 64) % 256] * 180 / 127);
        pixelY = this.y - Math.min(14, (hitTick != 0) ? Math.min(hitTick, age) : age) * (game.sineTable[heading] * 180 / 127);
        if (hitTick == 0) {
            if (age <= 14)
                game.shotSprite.setTile(0);
            else {
                // After step 14 the landing cell is looked up in the 30 by 15 map, and tiles 1 to
                // 12 hide the sprite.
                int tx = (pixelX / 64 - 5) / game.tileSize;
                int ty = (pixelY / 64 - 5) / game.tileSize;
                if (tx >= 0 && tx < 30 && ty >= 0 && ty < 15) {
                    byte tile = game.levelMap[tx + ty * 30];
                    if (tile > 0 && tile < 13) {
                        game.shotSprite.setVisible(false);
                    }
                }
                // Age 15 gives tile 1 and age 17 gives tile 2.
                game.shotSprite.setTile((age - 14) / 3 + 1);
            }
        } else {
            game.shotSprite.setTile((age - hitTick) / 3 + 3);
        }
        game.shotSprite.draw(g, pixelX / 64 + x - 5, pixelY / 64 + y - 5);
    }
}
