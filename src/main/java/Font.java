import javax.microedition.lcdui.Image;

// The game's own growing list of images (not javax.microedition.lcdui.Font). It holds image packs,
// and it also serves as an image font for ArrayUtil.drawNumber/drawFontText: one image per
// character, counted from '0'.
public class Font {

    public Image[] images = new Image[0];

    // Appends one image; the list grows by one each time.
    public void add(Image image) {
        Image[] grown = new Image[images.length + 1];
        System.arraycopy(images, 0, grown, 0, images.length);
        grown[images.length] = image;
        images = grown;
    }
}
