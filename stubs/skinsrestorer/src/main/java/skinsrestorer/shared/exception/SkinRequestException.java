package skinsrestorer.shared.exception;

/**
 * Stand-in for SkinsRestorer's exception for a skin that cannot be set.
 */
public class SkinRequestException extends Exception {
    public SkinRequestException(String message) {
        super(message);
    }
}
