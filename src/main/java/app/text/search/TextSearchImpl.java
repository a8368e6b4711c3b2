/*
 * Empty subclass of TextSearchCore; declares nothing and only inherits.
 */
package app.text.search;

public class TextSearchImpl extends TextSearchCore {
}
