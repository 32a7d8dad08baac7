// Stand-in for an e-reader's author-name formatting: the initials of a name are the first letters of its first and last words.
package com.amazon.ebook.util.text;

public class AuthorNameFormat {

    /** "Jane Doe" gives "JD", "Cher" gives "C"; a word that does not start with a letter counts not. */
    public static String getInitials(String name) {
        if (name == null) {
            return null;
        }
        String[] words = name.trim().split("\\s+");
        StringBuilder initials = new StringBuilder();
        String first = words[0];
        if (!first.isEmpty() && Character.isLetter(first.charAt(0))) {
            initials.append(first.charAt(0));
        }
        String last = words[words.length - 1];
        if (words.length > 1 && Character.isLetter(last.charAt(0))) {
            initials.append(last.charAt(0));
        }
        return initials.length() > 0 ? initials.toString() : null;
    }
}
