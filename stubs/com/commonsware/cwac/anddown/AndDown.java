/*
 * Stand-in for the AndDown markdown library (com.commonsware.cwac:anddown, not served; it wraps a
 * native markdown renderer): markdownToHtml hands the text on to commonmark (org.commonmark).
 */
package com.commonsware.cwac.anddown;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class AndDown {

    /** The markdown text as HTML. */
    public String markdownToHtml(String markdown) {
        return HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown));
    }
}
