/*
 * Empty link in the class chain; adds nothing to TextSearchRoot.
 */
package app.text.search;

public class TextSearchBase extends TextSearchRoot {
}
