import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet of equal frames: each row of the sheet is a state, whose frames play left to
 * right in a loop. The position is the point under the middle of the frame.
 */
public class Animation {

    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int frameTime = 150;
    private int state;
    private int frame;
    private long time;
    private int x;
    private int y;

    /**
     * Loads image id and its data "/_HEX.txt": frame width; frame height; milliseconds a frame.
     */
    public static Animation load(GameCanvas game, int id) throws IOException {
        Image image = game.loadImage(id);
        // The data file's name is the id in upper-case hex: id 26 reads "/_1A.txt".
        byte[] data = DataReader.readFile("/_" + Integer.toHexString(id).toUpperCase() + ".txt");
        if (data == null) {
            // Without a data file the whole image is one frame, so there is one state and one
            // frame.
            return new Animation(image, image.getWidth(), image.getHeight());
        }
        game.parseBuffer = new String(data).trim();
        // Java evaluates arguments left to right, so the first number in the file is the width and
        // the second the height.
        Animation animation = new Animation(image, game.parseNextInt(), game.parseNextInt());
        animation.frameTime = game.parseNextInt();
        return animation;
    }

    public Animation(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /** A copy that shares the sheet and has its own state, frame and position. */
    public Animation(Animation source) {
        this(source.image, source.frameWidth, source.frameHeight);
        frameTime = source.frameTime;
    }

    /** Starts state s from its first frame; a state past the last row is the last row. */
    public void setState(int s) {
        // Example: a sheet 64 pixels tall with 32-pixel frames has states 0 and 1, so setState(5)
        // gives state 1. Setting the current state again leaves the frame running.
        s = Math.max(0, Math.min(s, image.getHeight() / frameHeight - 1));
        if (s != state) {
            state = s;
            frame = 0;
            time = 0;
        }
    }

    /** Moves the state on by dt milliseconds. */
    public void update(long dt) {
        time += dt;
        // A long dt moves on several frames and keeps the remainder: 400 ms at 150 ms a frame
        // moves two frames and keeps 100 ms.
        while (time >= frameTime) {
            time -= frameTime;
            frame = (frame + 1) % (image.getWidth() / frameWidth);
        }
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getWidth() {
        return frameWidth;
    }

    public int getHeight() {
        return frameHeight;
    }

    public void paint(Graphics g) {
        int left = x - frameWidth / 2;
        int top = y - frameHeight;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect narrows the current clip to this one frame, so the rest of the sheet stays
        // hidden. The saved clip is put back afterwards.
        g.clipRect(left, top, frameWidth, frameHeight);
        // The sheet is shifted left by the frame's column and up by the state's row, so the chosen
        // frame lands at (left, top).
        g.drawImage(image, left - frame * frameWidth, top - state * frameHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
