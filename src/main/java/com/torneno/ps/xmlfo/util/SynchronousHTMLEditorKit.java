/*
 * Makes an HTMLEditorKit whose documents and images load on the calling thread: each default
 * document gets asynchronous loading switched off, and the view factory marks each image view it
 * builds to load synchronously, leaving other views as the standard HTMLFactory makes them.
 */
package com.torneno.ps.xmlfo.util;

import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

/**
 * Loads documents and their images synchronously, so a pane is complete once its page is set or
 * read.
 */
public class SynchronousHTMLEditorKit extends HTMLEditorKit
{
    @Override
    public Document createDefaultDocument()
    {
        HTMLDocument doc = (HTMLDocument) super.createDefaultDocument();
        // A negative priority is the HTMLDocument setting for no asynchronous loading.
        doc.setAsynchronousLoadPriority( -1 );
        return doc;
    }

    @Override
    public ViewFactory getViewFactory()
    {
        return new HTMLFactory() {
            @Override
            public View create( Element elem )
            {
                View view = super.create( elem );
                if ( view instanceof ImageView ) {
                    ( (ImageView) view ).setLoadsSynchronously( true );
                }
                return view;
            }
        };
    }
}
