/*
 * Plain data holder for one font listing: its name, source, license, size and author.
 */
package app.fonts;

public class FontItem {
    public String name;
    public String source;
    public String license;
    public int size;
    public String author;
}
