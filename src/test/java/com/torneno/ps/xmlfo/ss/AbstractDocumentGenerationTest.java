/*
 * Tests behaviour that document-generating services share, driving it through TextDocFromXslt,
 * which turns a stored XML file and a text-output stylesheet into a .txt document. It covers which
 * single validation error is reported as inputs are filled in, how a run on an existing document
 * adds a version and decides its name and description, and what a failing transformation leaves
 * behind when errors are reported and when they are thrown.
 */
package com.torneno.ps.xmlfo.ss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.MessageContainer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

public class AbstractDocumentGenerationTest extends ServiceTestBase {
    /**
     * The helper leaves creation mode, name and folder unset so the validation test can add them
     * one at a time; pauseOnError true makes failures throw.
     */
    private TextDocFromXslt service(String template) throws Exception {
        TextDocFromXslt service = new TextDocFromXslt(cs);
        service.setXmlDoc(store("people.xml", TextDocFromXsltTest.XML));
        service.setXslDoc(store("names.xsl", TextDocFromXsltTest.stylesheet("text", template)));
        service.setDocExtension("txt");
        service.setPauseOnError(true);
        return service;
    }

    /**
     * The returned errors map input names to message keys, so a single-entry map means exactly one
     * problem was reported.
     */
    private static Object errors(AbstractDocumentGeneration service) {
        MessageContainer messages = new MessageContainer();
        service.validate(messages);
        return messages.getErrors();
    }

    @Test
    public void validateReportsTheFirstMissingInput() throws Exception {
        TextDocFromXslt service = service("x");
        service.setCreateNewDocument(true);
        // Each step supplies the input reported before, and exactly one error comes back each
        // time; once createNewDocument is false, the still unset folder is no longer asked for.
        assertEquals(Collections.singletonMap("NewDocumentName", "newdocumentname.missing"), errors(service));
        service.setNewDocumentName("name");
        assertEquals(Collections.singletonMap("SaveInFolder", "saveinfolder.missing"), errors(service));
        service.setCreateNewDocument(false);
        assertEquals(Collections.singletonMap("ExistingDocument", "existingdocument.missing"), errors(service));
    }

    @Test
    public void aNewVersionTakesNameAndDescriptionOnlyWhenGiven() throws Exception {
        TextDocFromXslt first = toNewDocument(service("one"));
        first.setNewDocumentDesc("first description");
        validateAndRun(first);
        // The first run creates the document, whose name the later check shows to be result.
        Long document = first.getNewDocumentCreated();

        TextDocFromXslt kept = service("two");
        kept.setCreateNewDocument(false);
        kept.setExistingDocument(document);
        // An empty name on a versioning run keeps the earlier name, and giving no description
        // keeps the earlier one; version 1 still holds the first output.
        kept.setNewDocumentName("");
        validateAndRun(kept);
        Content version = cs.getVersion(document, ContentConstants.VERSION_CURRENT);
        assertEquals("result", version.getName());
        assertEquals("first description", version.getDescription());
        assertEquals("two", new String(Files.readAllBytes(stored(document).toPath()), "UTF-8"));
        assertEquals("one", new String(Files.readAllBytes(cs.download(document, 1, false)[0].accessAsReadOnlyFile().toPath()), "UTF-8"));

        // When a name and a description are both given, they replace the stored ones.
        TextDocFromXslt renamed = service("three");
        renamed.setCreateNewDocument(false);
        renamed.setExistingDocument(document);
        renamed.setNewDocumentName("renamed");
        renamed.setNewDocumentDesc("new description");
        validateAndRun(renamed);
        version = cs.getVersion(document, ContentConstants.VERSION_CURRENT);
        assertEquals("renamed", version.getName());
        assertEquals("new description", version.getDescription());
    }

    @Test
    public void aFailedRunLeavesNoDocumentAndReportsOrThrows() throws Exception {
        // The template calls an XPath function that does not exist, so the transformation fails.
        TextDocFromXslt service = toNewDocument(service("<xsl:value-of select=\"no-such-function()\"/>"));
        service.setPauseOnError(false);
        File store = new File(tmp.getRoot(), "store");
        // The file count of the store directory before the run shows that a failed run writes
        // nothing there.
        int contents = store.list().length;
        // With pauseOnError false, run returns normally and reports through the error flag and
        // text.
        service.run();
        assertTrue(service.getErrorOccurred());
        assertTrue(service.getErrorText(), service.getErrorText().contains("no-such-function"));
        assertNull(service.getNewDocumentCreated());
        assertEquals(contents, store.list().length);

        // With pauseOnError true, the same failure is thrown as SmartServiceException, and still
        // nothing is stored.
        service.setPauseOnError(true);
        try {
            service.run();
            fail("no SmartServiceException");
        } catch (SmartServiceException expected) {
            assertEquals(contents, store.list().length);
        }
    }
}
