/*
 * Wraps a SAX attribute list so style code can read values by name without depending on
 * org.xml.sax. The package-private constructor leaves creating one to this package.
 */
package unnamed;

/**
 * The attributes of a style XML element, by name.
 */
public class Attributes
{
    private final org.xml.sax.Attributes attributes;

    Attributes(org.xml.sax.Attributes attributes)
    {
        this.attributes = attributes;
    }

    /**
     * Null when the element has no such attribute.
     */
    public String getValue(String name)
    {
        return attributes.getValue(name);
    }
}
