package unnamed;

/**
 * Checked exception, so every evaluate caller must handle a malformed formula.
 */
public class ScriptException extends Exception {
    public ScriptException(String message) {
        super(message);
    }
}
