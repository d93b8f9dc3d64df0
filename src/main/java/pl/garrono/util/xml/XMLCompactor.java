/*
 * Converts an XML document into a compact byte stream and back again. compact runs the parser with
 * Handler as its event sink. Handler writes one-byte codes for element starts, text runs and
 * record ends, and replaces a few element names and strings by single codes. Every other string
 * goes out as UTF-8 closed by a zero byte. expand hands that stream to Expander, which reads it
 * recursively and replays the elements, attributes and text on an XMLWriter, so both sides must
 * agree on the code values and on the record layout built in Handler.startElement.
 */
package pl.garrono.util.xml;

import com.jclark.xml.output.UTF8XMLWriter;
import com.jclark.xml.output.XMLWriter;
import com.jclark.xml.parse.CharacterDataEvent;
import com.jclark.xml.parse.CommentEvent;
import com.jclark.xml.parse.EndCdataSectionEvent;
import com.jclark.xml.parse.EndDocumentTypeDeclarationEvent;
import com.jclark.xml.parse.EndElementEvent;
import com.jclark.xml.parse.EndEntityReferenceEvent;
import com.jclark.xml.parse.EndPrologEvent;
import com.jclark.xml.parse.MarkupDeclarationEvent;
import com.jclark.xml.parse.OpenEntity;
import com.jclark.xml.parse.ProcessingInstructionEvent;
import com.jclark.xml.parse.StartCdataSectionEvent;
import com.jclark.xml.parse.StartDocumentTypeDeclarationEvent;
import com.jclark.xml.parse.StartElementEvent;
import com.jclark.xml.parse.StartEntityReferenceEvent;
import com.jclark.xml.parse.io.Application;
import com.jclark.xml.parse.io.ParserImpl;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Kompresuje XML'sa w ripostach do postaci list'owej.
 */
public class XMLCompactor {

    /**
     * Charset name used both to write strings in Handler and to decode bytes in Expander; changing
     * it on one side only breaks round trips.
     */
    public static final String DEFAULT_ENCODING = "UTF8";

    /**
     * One-byte codes of the compact format, with MARKER_END (zero) closing every string, attribute
     * list and element; Expander tells a code from a string by its first byte, so the values must
     * stay distinct.
     */
    public static final int MARKER_END = 0, MARKER_ELEMENT = 1, MARKER_TEXT = 2, PREDEFINED_TRUE = 3,
            PREDEFINED_FALSE = 4, PREDEFINED_STATES = 5, PREDEFINED_PAGESTATE = 6, PREDEFINED_TAG_S = 7,
            PREDEFINED_TAG_MV = 8, PREDEFINED_TAG_CN = 9, PREDEFINED_TAG_C = 10, PREDEFINED_TAG_G = 11;

    /**
     * Each element becomes a start code (followed by its name unless predefined), name/value
     * string pairs, an end marker closing the attributes, the children, and a final end marker.
     * Character data is buffered and written as one text record before the next element start,
     * element end or document end.
     */
    protected static class Handler implements Application {
        /**
         * Collects consecutive characterData chunks so they leave as a single MARKER_TEXT record;
         * it is replaced, not cleared, after each flush.
         */
        StringWriter characterBuffer = new StringWriter();

        /**
         * Encodes strings as UTF-8 onto the same stream as compact, so it must be flushed after
         * every write for its bytes to land before the next raw code byte.
         */
        Writer writer;

        OutputStream compact;

        public Handler(OutputStream os) throws IOException {
            compact = os;
            writer = new OutputStreamWriter(os, DEFAULT_ENCODING);
        }

        /**
         * Entity references, markup declarations and CDATA sections are not part of the format, so
         * these callbacks abort the parse with an IOException.
         */
        @Override
        public void startEntityReference(StartEntityReferenceEvent startEntityReferenceEvent) throws IOException {
            throw new IOException("Unsupported");
        }

        @Override
        public void markupDeclaration(MarkupDeclarationEvent markupDeclarationEvent) throws IOException {
            throw new IOException("Unsupported");
        }

        @Override
        public void startCdataSection(StartCdataSectionEvent startCdataSectionEvent) throws IOException {
            throw new IOException("Unsupported");
        }

        @Override
        public void endEntityReference(EndEntityReferenceEvent endEntityReferenceEvent) throws IOException {
            throw new IOException("Unsupported");
        }

        @Override
        public void endCdataSection(EndCdataSectionEvent endCdataSectionEvent) throws IOException {
            throw new IOException("Unsupported");
        }

        /**
         * Prolog end, DOCTYPE boundaries and document start produce no output.
         */
        @Override
        public void endProlog(EndPrologEvent endPrologEvent) throws IOException {
        }

        @Override
        public void startDocumentTypeDeclaration(StartDocumentTypeDeclarationEvent startDocumentTypeDeclarationEvent)
                throws IOException {
        }

        @Override
        public void startDocument() throws IOException {
        }

        @Override
        public void endDocumentTypeDeclaration(EndDocumentTypeDeclarationEvent endDocumentTypeDeclarationEvent)
                throws IOException {
        }

        /**
         * Writes any text still buffered after the last element end.
         */
        @Override
        public void endDocument() throws IOException {
            flushCharacters();
        }

        /**
         * Comments and processing instructions are dropped, so they do not survive a round trip.
         */
        @Override
        public void comment(CommentEvent commentEvent) throws IOException {
        }

        @Override
        public void processingInstruction(ProcessingInstructionEvent processingInstructionEvent) throws IOException {
        }

        @Override
        public void startElement(StartElementEvent see) throws IOException {

            // Text seen before this start tag belongs to the parent and has to be written before
            // the child's start code.
            flushCharacters();
            boolean ignoreID = false;

            // An "s" element carrying "_i" stores that value right after its code, ahead of the
            // attribute pairs; an "s" without "_i" uses the generic MARKER_ELEMENT record with its
            // name.
            if (see.getName().equals("s") && see.getAttributeValue("_i") != null) {
                compact.write(PREDEFINED_TAG_S);
                encodeText(see.getAttributeValue("_i"));
                // Closes the "_i" value; a predefined value still gets this marker, which
                // decodeText2String skips.
                compact.write(MARKER_END);
                ignoreID = true;
            } else if (see.getName().equals("cn")) {
                compact.write(PREDEFINED_TAG_CN);
            } else if (see.getName().equals("mv")) {
                compact.write(PREDEFINED_TAG_MV);

            } else if (see.getName().equals("c")) {
                compact.write(PREDEFINED_TAG_C);
            } else if (see.getName().equals("g")) {
                compact.write(PREDEFINED_TAG_G);
            } else {
                // Any other name is spelled out; for example <a x="true"> becomes 1, 'a', 0, then
                // 'x', 0, 3, 0 for the attribute, then 0 for the end of attributes.
                compact.write(MARKER_ELEMENT);
                encodeText(see.getName());
                compact.write(MARKER_END);
            }

            // Each remaining attribute is a name string and a value string, each closed by
            // MARKER_END; with ignoreID set, "_i" is skipped because it was already written.
            for (int i = 0; i < see.getAttributeCount(); i++) {
                if (!ignoreID || !see.getAttributeName(i).equals("_i")) {
                    encodeText(see.getAttributeName(i));
                    compact.write(MARKER_END);
                    encodeText(see.getAttributeValue(i));
                    compact.write(MARKER_END);
                }
            }
            // This empty slot tells Expander that the attribute list is over and children follow.
            compact.write(MARKER_END);
        }

        @Override
        public void endElement(EndElementEvent endElementEvent) throws IOException {
            // Buffered text is the element's last child, so it goes before the closing marker;
            // <a>hi</a> ends with 2, 'h', 'i', 0 and then 0.
            flushCharacters();

            compact.write(MARKER_END);
        }

        @Override
        public void characterData(CharacterDataEvent cde) throws IOException {
            // Only buffers, because the parser may deliver one text run in several events.
            cde.writeChars(characterBuffer);
        }

        /**
         * Four exact strings become a single code byte; anything else is written as UTF-8 with no
         * terminator, which callers add. An empty string writes nothing, so its record is just the
         * MARKER_END.
         */
        protected void encodeText(String text) throws IOException {
            if (text.equals("true")) {
                compact.write(PREDEFINED_TRUE);
            } else if (text.equals("false")) {
                compact.write(PREDEFINED_FALSE);
            } else if (text.equals("states")) {
                compact.write(PREDEFINED_STATES);
            } else if (text.equals("pageState")) {
                compact.write(PREDEFINED_PAGESTATE);
            } else {
                writer.write(text);
                writer.flush();
            }
        }

        protected void flushCharacters() throws IOException {
            // Empty buffers write nothing, so elements without text get no text record.
            if (characterBuffer.getBuffer().length() > 0) {
                compact.write(MARKER_TEXT);
                writer.write(characterBuffer.toString());
                writer.flush();
                compact.write(MARKER_END);
                characterBuffer = new StringWriter();
            }
        }
    }

    /**
     * Each expand call consumes exactly one node record and recurses into its children, so the
     * top-level call handles one root element.
     */
    public static class Expander {
        PushbackInputStream src;

        XMLWriter target;

        public Expander(InputStream compact, XMLWriter target) throws IOException {
            // A one-byte pushback lets loops peek at the next byte to see whether it is
            // MARKER_END, then return it to be read as the start of a string or child.
            this.src = new PushbackInputStream(compact, 1);
            this.target = target;
        }

        /**
         * Dispatches on the leading code byte; MARKER_END or end of stream (-1) here falls to
         * default and raises an IOException.
         */
        public void expand() throws IOException {
            int c = src.read();
            switch (c) {
            case MARKER_ELEMENT:
                expandElement();
                break;

            case MARKER_TEXT:
                expandText();
                break;

            case PREDEFINED_TAG_S:
                expandSElement();
                break;
            case PREDEFINED_TAG_MV:
                expandPredefinedElement("mv");
                break;
            case PREDEFINED_TAG_CN:
                expandPredefinedElement("cn");
                break;
            case PREDEFINED_TAG_C:
                expandPredefinedElement("c");
                break;
            case PREDEFINED_TAG_G:
                expandPredefinedElement("g");
                break;

            default:
                throw new IOException("Unknown element: " + c);
            }
        }

        /**
         * The first loop reads name/value pairs until the empty slot, the second reads children
         * until the element's closing marker; bytes 1, 'a', 0, 'x', 0, 3, 0, 0, 2, 'h', 'i', 0, 0
         * yield <a x="true">hi</a>.
         */
        protected void expandElement() throws IOException {
            int data;
            String tag = decodeText2String();

            target.startElement(tag);
            while ((data = src.read()) != MARKER_END) {
                src.unread(data);
                target.attribute(decodeText2String(), decodeText2String());
            }
            while ((data = src.read()) != MARKER_END) {
                src.unread(data);
                expand();
            }
            target.endElement(tag);
        }

        protected void expandSElement() throws IOException {
            int data;
            String tag = "s";

            target.startElement(tag);
            // The "_i" value always comes first in the stream, so it is written as the first
            // attribute whatever its place in the source.
            target.attribute("_i", decodeText2String());
            while ((data = src.read()) != MARKER_END) {
                src.unread(data);
                target.attribute(decodeText2String(), decodeText2String());
            }
            while ((data = src.read()) != MARKER_END) {
                src.unread(data);
                expand();
            }
            target.endElement(tag);
        }

        /**
         * Same layout as expandElement, except that the name comes from the code byte rather than
         * from the stream.
         */
        protected void expandPredefinedElement(String tag) throws IOException {
            int data;

            target.startElement(tag);
            while ((data = src.read()) != MARKER_END) {
                src.unread(data);
                target.attribute(decodeText2String(), decodeText2String());
            }
            while ((data = src.read()) != MARKER_END) {
                src.unread(data);
                expand();
            }
            target.endElement(tag);
        }

        protected void expandText() throws IOException {
            int data;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Text records are raw UTF-8 up to the end marker with no predefined codes, so a text
            // of "true" is read literally.
            while ((data = src.read()) != MARKER_END) {
                if (data == -1) {
                    throw new EOFException("Missing end marker");
                }
                buffer.write(data);
            }
            // Bytes are collected first and decoded once, so multi-byte UTF-8 characters are never
            // split.
            target.write(new String(buffer.toByteArray(), DEFAULT_ENCODING));
        }

        /**
         * Reads one string closed by MARKER_END, mapping the four predefined codes back to their
         * strings; a leading zero byte returns "".
         */
        protected String decodeText2String() throws IOException {
            int data = src.read();

            // predefined values are still followed by an end marker, which is skipped
            if (data == PREDEFINED_TRUE) {
                src.read();
                return "true";
            }
            if (data == PREDEFINED_FALSE) {
                src.read();
                return "false";
            }
            if (data == PREDEFINED_STATES) {
                src.read();
                return "states";
            }
            if (data == PREDEFINED_PAGESTATE) {
                src.read();
                return "pageState";
            } else {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // Reading until MARKER_END relies on UTF-8 never producing a zero byte except for
                // the NUL character, so text with an embedded NUL would be cut short here.
                while (data != MARKER_END) {
                    if (data == -1) {
                        throw new EOFException("Missing end marker");
                    }
                    buffer.write(data);
                    data = src.read();
                }
                return new String(buffer.toByteArray(), DEFAULT_ENCODING);
            }
        }
    }

    /**
     * Parses xmlSource as UTF-8 with Handler as the application; bytes go to compact as events
     * arrive, so a parse error leaves partial output behind.
     */
    public static void compact(InputStream xmlSource, OutputStream compact) throws IOException {
        ParserImpl impl = new ParserImpl();
        Handler hd = new Handler(compact);
        impl.setApplication(hd);
        impl.parseDocument(new OpenEntity(xmlSource, null, null, "utf-8"));
    }

    /**
     * Expands one root element through a UTF-8 XMLWriter; the flush in finally pushes out whatever
     * was written even when expansion fails.
     */
    public static void expand(InputStream compact, OutputStream target) throws IOException {
        UTF8XMLWriter writer = new UTF8XMLWriter(target);
        try {
            new Expander(compact, writer).expand();
        } finally {
            writer.flush();
        }
    }
}
