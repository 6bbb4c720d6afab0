/*
 * Steps a Sprite through a frame sequence over time in one of three modes: stop at the last frame,
 * wrap to the first, or bounce between the ends. start installs the index sequence on the sprite,
 * advance adds elapsed time and steps one frame once the interval has passed, and stop clears
 * timing and direction.
 */
import javax.microedition.lcdui.game.Sprite;

public final class FrameAnimator {

    public FrameAnimator(Sprite sprite, int[] indexes, int playMode, int cycleSpeed) {
        this.sprite = sprite;
        this.indexes = indexes;
        this.playMode = playMode;
        // Speed is kept at least 1 because the frame interval divides by it.
        this.speed = Math.max(1, cycleSpeed);
        // The interval is the fixed-point quotient of one by speed, so a higher speed gives a
        // shorter interval.
        this.frameInterval = FishCanvas.fixedDiv(FishCanvas.toFixed(1), FishCanvas.toFixed(speed));
        this.lastStepTime = 0;
        this.elapsedTime = 0;
    }

    public final void stop() {
        if (!isPlaying) return;

        isReverse = false;
        lastStepTime = 0;
        elapsedTime = 0;
        isPlaying = false;
    }

    public final void start() {
        if (isPlaying) return;

        // setFrameSequence also resets the current frame to 0.
        sprite.setFrameSequence(indexes);
        isPlaying = true;
    }

    public final void setSpeed(int speed) {
        this.speed = Math.max(1, speed);
        frameInterval = FishCanvas.fixedDiv(FishCanvas.toFixed(1), FishCanvas.toFixed(this.speed));
    }

    public final void advance(int deltaTime) {
        if (!isPlaying) return;

        // lastStepTime holds the value of elapsedTime at the last step.
        elapsedTime += deltaTime;
        if (elapsedTime - lastStepTime < frameInterval) return;

        // Jumping to elapsedTime means a long delta still yields one step, not several.
        lastStepTime = elapsedTime;

        switch (playMode) {
            case PLAY_ONCE:
                // Playback stops with the sprite left on its last frame.
                if (sprite.getFrame() == sprite.getFrameSequenceLength() - 1) stop();
                else sprite.nextFrame();
                break;
            case PLAY_LOOP:
                if (sprite.getFrame() == sprite.getFrameSequenceLength() - 1) sprite.setFrame(0);
                else sprite.nextFrame();
                break;
            case PLAY_LOOP_REVERSE:
                // Direction flips at an end and the step follows in the same call, so three frames
                // play 0,1,2,1,0,1.
                if (!isReverse && sprite.getFrame() == sprite.getFrameSequenceLength() - 1) isReverse = true;
                else if (isReverse && sprite.getFrame() == 0) isReverse = false;
                if (!isReverse) sprite.nextFrame();
                else sprite.prevFrame();
                break;
                
        }
        
    }
	
	public boolean isPlaying, isReverse;

    public int playMode;

    public int[] indexes;

    public int frameInterval, lastStepTime;

    public int speed;

    public Sprite sprite;
	public int elapsedTime;
	
	
	static final int PLAY_ONCE = 0, PLAY_LOOP = 1, PLAY_LOOP_REVERSE = 2;
}
