package tech.lordanex.vonschedulernotes;

/**
 * One slot of an image strip. A null image is the add tile.
 */
public class NoteImageItem {
    String image;

    NoteImageItem(String image) {
        this.image = image;
    }
}
