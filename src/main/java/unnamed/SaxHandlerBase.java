/*
 * Adapts the JDK SAX parser to a smaller set of callbacks. parse builds a parser from the default
 * factory and hands it an anonymous DefaultHandler. That handler forwards each start tag, end tag
 * and text chunk to the abstract methods, passing the qualified name and the attributes wrapped in
 * Attributes.
 */
package unnamed;

import java.io.InputStream;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document and hands its elements and text to the subclass. characters gets each text
 * chunk copied from index 0.
 */
public abstract class SaxHandlerBase
{
    public abstract void startElement(String name, Attributes attributes);

    public abstract void endElement(String name);

    public abstract void characters(char chars[], int length);

    public void parse(InputStream in) throws Exception
    {
        // Parsing is synchronous, so every callback runs on the caller's thread before parse
        // returns, and a parse or I/O failure leaves through the declared Exception.
        SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes attributes)
            {
                SaxHandlerBase.this.startElement(qName, new Attributes(attributes));
            }

            @Override
            public void endElement(String uri, String localName, String qName)
            {
                SaxHandlerBase.this.endElement(qName);
            }

            @Override
            public void characters(char chars[], int start, int length)
            {
                // SAX may reuse its buffer between calls and may split one element's text over
                // several calls, so each chunk is copied and length always equals the copy's size.
                SaxHandlerBase.this.characters(Arrays.copyOfRange(chars, start, start + length), length);
            }
        });
    }
}
