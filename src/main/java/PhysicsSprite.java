import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PhysicsSprite extends Sprite {

    public PhysicsSprite(Image sprite, int frameWidth, int frameHeight) {
        super(sprite, frameWidth, frameHeight);
        // Centres the reference pixel, so reference-pixel positioning and transforms act about the
        // frame's middle.
        defineReferencePixel(frameWidth / 2, frameHeight / 2);
        this.active = true;
        this.mass = 1;
    }

    public final void addForceY(int force) {
        forceY += force;
    }

    public final void update(int deltaTime) {
        if (!active) return;

        // Acceleration is force divided by mass. Forces are never cleared here, so they keep
        // acting on every update.
        accelX = FishCanvas.fixedDiv(FishCanvas.toFixed(forceX), FishCanvas.toFixed(mass));
        accelY = FishCanvas.fixedDiv(FishCanvas.toFixed(forceY), FishCanvas.toFixed(mass));

        // Velocity gains are accumulated in fixed point like the position below, so a gain of
        // less than one unit per update still adds up instead of truncating to zero.
        velocityFractionX += FishCanvas.fixedMul(accelX, deltaTime);
        velocityFractionY += FishCanvas.fixedMul(accelY, deltaTime);
        int gainX = FishCanvas.fromFixed(velocityFractionX);
        int gainY = FishCanvas.fromFixed(velocityFractionY);
        velocityFractionX -= FishCanvas.toFixed(gainX);
        velocityFractionY -= FishCanvas.toFixed(gainY);
        velocityX += gainX;
        velocityY += gainY;

        // A zero limit leaves that axis unclamped.
        if (maxVelocityX != 0) {
            if (velocityX > maxVelocityX) velocityX = maxVelocityX;
            else if (velocityX < -maxVelocityX) velocityX = -maxVelocityX;
        }
        if (maxVelocityY != 0) {
            if (velocityY > maxVelocityY) velocityY = maxVelocityY;
            else if (velocityY < -maxVelocityY) velocityY = -maxVelocityY;
        }

        // Sub-pixel movement is accumulated in fixed point; only whole pixels are applied.
        fractionX += FishCanvas.fixedMul(FishCanvas.toFixed(velocityX), deltaTime);
        fractionY += FishCanvas.fixedMul(FishCanvas.toFixed(velocityY), deltaTime);

        int displaceX = FishCanvas.fromFixed(fractionX);
        int displaceY = FishCanvas.fromFixed(fractionY);

        // Only whole pixels are removed, so the remainder carries over and slow velocities still
        // move the sprite over several updates.
        fractionX -= FishCanvas.toFixed(displaceX);
        fractionY -= FishCanvas.toFixed(displaceY);

        move(displaceX, displaceY);
    }
	public int velocityX, velocityY, fractionX, fractionY, velocityFractionX, velocityFractionY;
	
	public int mass;

    public int accelX, accelY, forceX, forceY;

    public int maxVelocityX, maxVelocityY;

    public boolean active;
}
