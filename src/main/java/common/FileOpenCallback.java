package common;

/**
 * Hands a saved download on to the object that opens it in a viewer.
 */
public abstract class FileOpenCallback {
    public final Object opener;

    protected FileOpenCallback(Object opener) {
        this.opener = opener;
    }
}
