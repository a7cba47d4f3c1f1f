package tech.lordanex.vonschedulernotes;

/**
 * One recorded audio clip of a note, kept by its file path.
 */
public class AudioItemClass {
    String path;

    AudioItemClass(String path) {
        this.path = path;
    }
}
