/*
 * Parses unclosed, mixed-case HTML, cleans it and queries it with html-prefixed XPath.
 */
package com.valsalia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.junit.jupiter.api.Test;

class HtmlParserTest {

    @Test
    void parsesTagSoupForHtmlPrefixedXPathAndCleans() throws Exception {
        String html = "<HTML><body><div id=content><ul><li><a href='/p/1'>One<li><a href=/p/2>Two</ul>"
                + "<script>var x;</script><!-- note --></div>";
        Document doc = HtmlParser.parse(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        HtmlParser.clean(doc);
        assertEquals(2, doc.selectNodes("//html:div[@id='content']/html:ul/html:li/html:a/@href").size());
        // li[2] exists only because the second li closed the first one as its sibling.
        assertEquals("/p/2", doc.selectSingleNode("//html:li[2]/html:a/@href").getText());
        // "OneTwo" shows that clean removed the script text.
        assertEquals("OneTwo", doc.selectSingleNode("//html:div").getStringValue());
    }
}
