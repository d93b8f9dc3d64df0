/*
 * Stand-in for the XP parser: the parsing is handed on to the JDK's SAX parser, whose events
 * become the Application's. A malformed document, and an IOException thrown by the Application,
 * come out of parseDocument as IOException.
 */
package com.jclark.xml.parse.io;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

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

public class ParserImpl {

	private Application application;

	public void setApplication(Application application) {
		this.application = application;
	}

	public void parseDocument(OpenEntity entity) throws IOException {
		try {
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			Events events = new Events();
			parser.setProperty("http://xml.org/sax/properties/lexical-handler", events);
			parser.setProperty("http://xml.org/sax/properties/declaration-handler", events);
			// The JDK's parser would report predefined references such as &lt; as entities; they
			// are plain character data here.
			parser.getXMLReader().setFeature("http://apache.org/xml/features/scanner/notify-builtin-refs", false);
			InputSource source = new InputSource(entity.getInputStream());
			source.setEncoding(entity.getEncoding());
			parser.parse(source, events);
		} catch (SAXException e) {
			if (e.getException() instanceof IOException) {
				throw (IOException) e.getException();
			}
			throw new IOException(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
	}

	private interface Call {
		void run() throws IOException;
	}

	/**
	 * Carries an IOException from the Application through the SAX parser.
	 */
	private static void call(Call call) throws SAXException {
		try {
			call.run();
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	private class Events extends DefaultHandler2 {

		private boolean inProlog = true;

		public void startDocument() throws SAXException {
			call(() -> application.startDocument());
		}

		public void endDocument() throws SAXException {
			call(() -> application.endDocument());
		}

		public void startDTD(String name, String publicId, String systemId) throws SAXException {
			call(() -> application.startDocumentTypeDeclaration(new StartDocumentTypeDeclarationEvent()));
		}

		public void endDTD() throws SAXException {
			call(() -> application.endDocumentTypeDeclaration(new EndDocumentTypeDeclarationEvent()));
		}

		private void declaration() throws SAXException {
			call(() -> application.markupDeclaration(new MarkupDeclarationEvent()));
		}

		public void elementDecl(String name, String model) throws SAXException {
			declaration();
		}

		public void attributeDecl(String element, String name, String type, String mode, String value)
				throws SAXException {
			declaration();
		}

		public void internalEntityDecl(String name, String value) throws SAXException {
			declaration();
		}

		public void externalEntityDecl(String name, String publicId, String systemId) throws SAXException {
			declaration();
		}

		public void notationDecl(String name, String publicId, String systemId) throws SAXException {
			declaration();
		}

		public void unparsedEntityDecl(String name, String publicId, String systemId, String notation)
				throws SAXException {
			declaration();
		}

		public void startElement(String uri, String localName, String name, Attributes attributes)
				throws SAXException {
			call(() -> {
				if (inProlog) {
					inProlog = false;
					application.endProlog(new EndPrologEvent());
				}
				application.startElement(new StartElementEvent(name, attributes));
			});
		}

		public void endElement(String uri, String localName, String name) throws SAXException {
			call(() -> application.endElement(new EndElementEvent()));
		}

		public void characters(char[] chars, int start, int length) throws SAXException {
			call(() -> application.characterData(new CharacterDataEvent(chars, start, length)));
		}

		/**
		 * The comment text is dropped, and so are the target and data in processingInstruction, so
		 * these events reach the Application empty, whereas XP's own events carry that text.
		 */
		public void comment(char[] chars, int start, int length) throws SAXException {
			call(() -> application.comment(new CommentEvent()));
		}

		public void processingInstruction(String target, String data) throws SAXException {
			call(() -> application.processingInstruction(new ProcessingInstructionEvent()));
		}

		public void startEntity(String name) throws SAXException {
			call(() -> application.startEntityReference(new StartEntityReferenceEvent()));
		}

		public void endEntity(String name) throws SAXException {
			call(() -> application.endEntityReference(new EndEntityReferenceEvent()));
		}

		public void startCDATA() throws SAXException {
			call(() -> application.startCdataSection(new StartCdataSectionEvent()));
		}

		public void endCDATA() throws SAXException {
			call(() -> application.endCdataSection(new EndCdataSectionEvent()));
		}
	}
}
