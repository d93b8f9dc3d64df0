/*
 * Stand-in for the XP parser's Application: the callbacks that ParserImpl makes as it reads a
 * document.
 */
package com.jclark.xml.parse.io;

import java.io.IOException;

import com.jclark.xml.parse.CharacterDataEvent;
import com.jclark.xml.parse.CommentEvent;
import com.jclark.xml.parse.EndCdataSectionEvent;
import com.jclark.xml.parse.EndDocumentTypeDeclarationEvent;
import com.jclark.xml.parse.EndElementEvent;
import com.jclark.xml.parse.EndEntityReferenceEvent;
import com.jclark.xml.parse.EndPrologEvent;
import com.jclark.xml.parse.MarkupDeclarationEvent;
import com.jclark.xml.parse.ProcessingInstructionEvent;
import com.jclark.xml.parse.StartCdataSectionEvent;
import com.jclark.xml.parse.StartDocumentTypeDeclarationEvent;
import com.jclark.xml.parse.StartElementEvent;
import com.jclark.xml.parse.StartEntityReferenceEvent;

public interface Application {

	void startDocument() throws IOException;

	void endDocument() throws IOException;

	void endProlog(EndPrologEvent event) throws IOException;

	void startDocumentTypeDeclaration(StartDocumentTypeDeclarationEvent event) throws IOException;

	void endDocumentTypeDeclaration(EndDocumentTypeDeclarationEvent event) throws IOException;

	void markupDeclaration(MarkupDeclarationEvent event) throws IOException;

	void startElement(StartElementEvent event) throws IOException;

	void endElement(EndElementEvent event) throws IOException;

	void characterData(CharacterDataEvent event) throws IOException;

	void comment(CommentEvent event) throws IOException;

	void processingInstruction(ProcessingInstructionEvent event) throws IOException;

	void startEntityReference(StartEntityReferenceEvent event) throws IOException;

	void endEntityReference(EndEntityReferenceEvent event) throws IOException;

	void startCdataSection(StartCdataSectionEvent event) throws IOException;

	void endCdataSection(EndCdataSectionEvent event) throws IOException;
}
