/*
 * Parses and computes in one recursive-descent pass: evaluate resets the cursor and calls sum, sum
 * folds products joined by + and -, product folds factors joined by * and /, and factor reads a
 * sign, a bracketed sum, a number or a name. Because each level calls the one below, * and / bind
 * tighter than + and -. All methods share the text and pos cursor; syntax errors and unknown names
 * surface as ScriptException.
 */
package unnamed;

/**
 * Evaluates the stat formulas of /db.zq against a hero: integer literals, the hero variables
 * level, hp, maxHp, mp, maxMp, attack and defense, the operators + - * / with the usual
 * precedence, and parentheses. Spaces are ignored. Example: "level*20+80".
 */
public final class ScriptEvaluator {
    private final Hero hero;
    private String text;
    private int pos;

    /**
     * A non-Hero owner fails here with ClassCastException.
     */
    public ScriptEvaluator(Object owner) {
        this.hero = (Hero) owner;
    }

    public int evaluate(String formula) throws ScriptException {
        this.text = formula;
        this.pos = 0;
        int value = sum();
        skipSpaces();
        // Input that parses but leaves text ends here: for "2 3", sum stops after 2 and '3'
        // remains.
        if (pos < text.length()) {
            throw new ScriptException("unexpected '" + text.charAt(pos) + "' in " + text);
        }
        return value;
    }

    private int sum() throws ScriptException {
        int value = product();
        while (true) {
            skipSpaces();
            // Folding each term into value makes the chain left-associative, so "10-3-2" gives 5.
            if (accept('+')) {
                value += product();
            } else if (accept('-')) {
                value -= product();
            } else {
                return value;
            }
        }
    }

    private int product() throws ScriptException {
        int value = factor();
        while (true) {
            skipSpaces();
            if (accept('*')) {
                value *= factor();
            } else if (accept('/')) {
                // Integer division truncates toward zero: "7/2" gives 3, "-7/2" gives -3.
                int divisor = factor();
                if (divisor == 0) {
                    throw new ScriptException("division by zero in " + text);
                }
                value /= divisor;
            } else {
                return value;
            }
        }
    }

    private int factor() throws ScriptException {
        skipSpaces();
        if (accept('-')) {
            // The recursion allows repeated signs, so "--5" gives 5.
            return -factor();
        }
        if (accept('(')) {
            int value = sum();
            skipSpaces();
            if (!accept(')')) {
                throw new ScriptException("missing ')' in " + text);
            }
            return value;
        }
        int start = pos;
        if (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
            // A literal above 2147483647 makes parseInt throw NumberFormatException, not
            // ScriptException.
            return Integer.parseInt(text.substring(start, pos));
        }
        // Only ASCII letters form names, so "maxHp2" reads maxHp and evaluate then rejects the
        // '2'.
        while (pos < text.length() && isLetter(text.charAt(pos))) {
            pos++;
        }
        // When neither a digit nor a letter follows, as at the end of "3+", the name is empty and
        // variable throws.
        return variable(text.substring(start, pos));
    }

    private int variable(String name) throws ScriptException {
        if (name.equals("level")) return hero.level;
        if (name.equals("hp")) return hero.hp;
        if (name.equals("maxHp")) return hero.maxHp;
        if (name.equals("mp")) return hero.mp;
        if (name.equals("maxMp")) return hero.maxMp;
        if (name.equals("attack")) return hero.attack;
        if (name.equals("defense")) return hero.defense;
        throw new ScriptException("unknown name '" + name + "' in " + text);
    }

    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private boolean accept(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        // Only the space character is skipped; a tab anywhere leads to a ScriptException.
        while (pos < text.length() && text.charAt(pos) == ' ') {
            pos++;
        }
    }
}
