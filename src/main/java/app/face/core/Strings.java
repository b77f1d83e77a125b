/*
 * Joins two strings; a null argument is appended as the text "null".
 */
package app.face.core;

public abstract class Strings {

    public static String concat(String text1, String text2) {
        return (new StringBuilder()).append(text1).append(text2).toString();
    }

}
