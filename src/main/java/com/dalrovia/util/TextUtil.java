package com.dalrovia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits command lines into arguments.
 */
public final class TextUtil {
    private TextUtil() {
    }

    /**
     * Splits at spaces. An argument in double quotes may hold spaces; inside it a backslash takes
     * the next character as it is, so \" and \\ stand for a quote and a backslash.
     */
    public static List<String> tokenize(String text) throws UtilityException {
        final List<String> tokens = new ArrayList<>();
        final int length = text.length();
        int i = 0;
        while (i < length) {
            char c = text.charAt(i);
            if (c == ' ') {
                i++;
                continue;
            }
            final StringBuilder token = new StringBuilder();
            if (c == '"') {
                for (i++; ; ) {
                    if (i >= length) {
                        throw new UtilityException("Unterminated quote: " + text);
                    }
                    c = text.charAt(i++);
                    if (c == '"') {
                        break;
                    }
                    if (c == '\\' && i < length) {
                        c = text.charAt(i++);
                    }
                    token.append(c);
                }
            } else {
                while (i < length && text.charAt(i) != ' ') {
                    token.append(text.charAt(i++));
                }
            }
            tokens.add(token.toString());
        }
        return tokens;
    }
}
