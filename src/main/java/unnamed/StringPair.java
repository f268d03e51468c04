/*
 * Plain mutable pair of two strings with public fields.
 */
package unnamed;

public final class StringPair
{
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.second = second;
        this.first = first;
    }
}
