/*
 * Empty subclass of TextSearchBase; declares no members of its own.
 */
package app.text.search;

public class TextSearchCore extends TextSearchBase {
}
