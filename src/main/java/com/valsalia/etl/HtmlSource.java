/*
 * Scrapes rows from HTML pages. open fetches the index page at url and takes the trimmed text of
 * each node that xpath selects, cut to the first regex match when a regex is set. It puts that
 * text in place of ${id} in the page template to build a list of detail URLs. A background thread
 * then hands one worker thread per URL to a ThreadList and joins it; each worker reads every field
 * of its page into an Object array and puts it on a bounded queue. next and isStarted read that
 * queue and the volatile running flag, so open must run first.
 */
package com.valsalia.etl;

import com.valsalia.core.net.HttpClientFactory;
import com.valsalia.util.HtmlParser;
import com.valsalia.util.ThreadList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.xml.sax.SAXException;

public class HtmlSource extends DataSource {

    /**
     * Created by open with room for 10 rows, so workers block in put until next drains it; it
     * stays null if open fails before that point.
     */
    private LinkedBlockingQueue<Object[]> queue;
    public String url, xpath, regex, page;
    public HashMap<String, HtmlField> fields;
    /**
     * Shared by all instances: when true, every parsed page goes through HtmlParser.clean before
     * any XPath is evaluated.
     */
    public static boolean cleanOnRead = true;
    /*
     * persistent connection of the parent instance
     */
    private final DefaultHttpClient httpClient = HttpClientFactory.create();
    /**
     * Detail-page URLs are appended by each open call and never cleared here.
     */
    private ArrayList<String> urls = new ArrayList<String>();
    /**
     * Set true by open before the reader thread starts, and set false only after the worker join
     * returns; volatile, so next and isStarted on the caller's thread see the change.
     */
    private volatile boolean running = false;

    @Override
    public final void readFrom(final Element config) {
        this.url = config.attributeValue("url");
        this.xpath = config.attributeValue("xpath");
        this.regex = config.attributeValue("regex", "");
        this.page = config.attributeValue("page");

        for (Element e : config.elements()) {
            final String id = e.attributeValue("id");
            final String xpath = e.attributeValue("xpath");
            final String regex = e.attributeValue("regex", "");
            final int fType = Integer.parseInt(e.attributeValue("type"));
            final String format = e.attributeValue("format");
            fields.put(id, new HtmlField(id, xpath, regex, fType, format));
        }
    }

    /**
     * One output column: xpath is evaluated on each detail page and a non-empty regex keeps only
     * the first match; type and format are only stored and written back.
     */
    public final class HtmlField {

        public String id, xpath, regex, format;
        public int type;

        public HtmlField(final String id, final String xpath, final String regex, final int type, final String format) {
            this.id = id;
            this.xpath = xpath;
            this.regex = regex;
            this.type = type;
            this.format = format;
        }
    }

    /**
     * True while a row is queued or may still come; waits until one of the two is known.
     */
    @Override
    public final boolean isStarted() {
        // Sleeps in 10 ms steps while workers run and nothing is queued; an interrupt ends the
        // wait early.
        while (this.running && this.queue.isEmpty()) {
            try { Thread.sleep(10); } catch (InterruptedException ex) { break; }
        }
        // queue is checked for null because it only exists once open has fetched the index page.
        return this.running || this.queue != null && !this.queue.isEmpty();
    }

    /**
     * Both public paths end here, so fields is never null.
     */
    private HtmlSource(String url, String xpath, String regex, String page) {
        this.url = url;
        this.xpath = xpath;
        this.regex = regex;
        this.page = page;
        this.fields = new HashMap<String, HtmlField>();
    }

    public HtmlSource() {
        this("", "", "", "");
    }

    public final void addField(final String id, final String xpath, final String regex, final int fType, final String format) {
        HtmlField field = new HtmlField(id, xpath, regex, fType, format);
        this.fields.put(id, field);
    }

    @Override
    public final Element writeTo(final Element root) {
        Element elem = root.element("source");
        if (elem != null) {
            root.remove(elem);
        }

        elem = root.addElement("source");
        elem.addAttribute("mode", "html");
        elem.addAttribute("url", this.url);
        elem.addAttribute("xpath", this.xpath);
        elem.addAttribute("regex", this.regex);
        elem.addAttribute("page", this.page);

        for (HtmlField f : this.fields.values()) {
            Element node = (Element) elem.selectSingleNode("field[@id='" + f.id + "']");
            if (node == null) {
                node = elem.addElement("field");
            }
            node.addAttribute("id", f.id);
            node.addAttribute("xpath", f.xpath);
            node.addAttribute("regex", f.regex);
            node.addAttribute("type", String.valueOf(f.type));
            node.addAttribute("format", f.format);
        }

        return elem;
    }

    @Override
    public final void open() {
        
        // Compiled once for the index page; with an empty regex it is null and each node's full
        // trimmed text is used as the id.
        final Pattern idRegex = this.regex.length() > 0 ? Pattern.compile(this.regex, Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE) : null;

        try {
            HttpGet req = new HttpGet(this.url);
            // A SAX, DOM or IO failure here is logged by the catch blocks below, and open then
            // returns without creating the queue or starting the reader thread.
            Document doc = HtmlParser.parse(this.httpClient.execute(req).getEntity().getContent());
            if (cleanOnRead){
                HtmlParser.clean(doc);
            }

            @SuppressWarnings("unchecked")
            List<Node> idNodes = doc.selectNodes(this.xpath);            
            for (Node n : idNodes) {
                // Example: node text ' Item 42 ' with regex \d+ gives id 42, and a page template
                // 'p/${id}.html' becomes 'p/42.html'; if nothing matches, the whole trimmed text
                // is kept.
                String idw = n.getText().trim();
                if (idw.length() > 0 && idRegex != null) {
                    Matcher m = idRegex.matcher(idw);
                    if (m.find()) {
                        idw = m.group();
                    }
                }
                this.urls.add(this.page.replace("${id}", idw));
            }
            // Aborts the index request, ending its use of the connection before the workers send
            // requests through the same client.
            req.abort();
            
            // A capacity of 10 limits how far the workers can run ahead of the consumer calling
            // next.
            this.queue = new LinkedBlockingQueue<Object[]>(10);
            // Set before the reader thread starts, so a next call made right after open waits
            // instead of returning null.
            this.running = true;
            
            (new Thread(new Runnable() {
                @Override
                public void run() {

                    final ThreadList threads = new ThreadList();
                    for (final String pageUrl : urls) {

                        running = true; // TODO: ugly!
                        final Runnable t = new Runnable() {
                            @Override
                            public void run() {
                                // The row width equals the field count, and column order follows
                                // fields.values(), which is HashMap order, not insertion order. A
                                // field whose XPath finds nothing leaves its slot null.
                                final Object[] obj = new Object[HtmlSource.this.fields.size()];
                                int col = 0;
                                
                                if (queue != null) {
                                    
                                    try {
                                        Logger.getAnonymousLogger().info("read " + pageUrl);
                                        HttpGet req = new HttpGet(pageUrl);
                                        Document doc = HtmlParser.parse(httpClient.execute(req).getEntity().getContent());
                                        if (cleanOnRead){
                                            HtmlParser.clean(doc);
                                        }
                                        
                                        for (HtmlField f : fields.values()) {
                                            Node n = doc.selectSingleNode(f.xpath);
                                            if (n != null) {
                                                String text = n.getText().trim();
                                                Matcher m;
                                                // The field regex is compiled again for each field
                                                // of each page. Empty text, an empty regex or no
                                                // match all keep the whole trimmed text.
                                                if (text.length() > 0 && f.regex.length() > 0 && (m = Pattern.compile(f.regex, Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE).matcher(text)).find()) {
                                                    text = m.group();
                                                }
                                                obj[col] = text;
                                            }
                                            col++;
                                        }
                                        req.abort();
                                    } catch (SAXException ex) {
                                        // A failed fetch or parse is only logged; the row built so
                                        // far, possibly all nulls, is still queued below.
                                        Logger.getLogger(HtmlSource.class.getName()).log(Level.SEVERE, null, ex);
                                    } catch (DocumentException ex) {
                                        Logger.getLogger(HtmlSource.class.getName()).log(Level.SEVERE, null, ex);
                                    } catch (IOException ex) {
                                        Logger.getLogger(HtmlSource.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                    
                                    try {
                                        Logger.getAnonymousLogger().info("write " + HtmlSource.formatRow(obj));
                                        // Blocks while the queue holds 10 rows, until next takes
                                        // one.
                                        queue.put(obj);
                                    } catch (InterruptedException ex) {
                                        Logger.getLogger(HtmlSource.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                            }
                        };

                        if (queue != null){
                            threads.add(new Thread(t));
                        }
                        
                    }
                    // running is cleared only after this join returns, so next keeps waiting until
                    // then.
                    threads.join();
                    Logger.getAnonymousLogger().info("close when all threads done");
                    running = false;
                }
            })).start();
        } catch (SAXException ex) {
            Logger.getLogger(HtmlSource.class.getName()).log(Level.SEVERE, null, ex);
        } catch (DocumentException ex) {
            Logger.getLogger(HtmlSource.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(HtmlSource.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalStateException ex) {
            Logger.getLogger(HtmlSource.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Polls in 10 ms steps and returns a row as soon as a worker queues it, so rows arrive in
     * completion order, not URL order. After an interrupt it logs and returns whatever poll last
     * gave, usually null.
     */
    @Override
    public final Object[] next() {
        Object[] v = null;
        try {
            // Waits while rows may still come; null once all pages are read and none is left.
            while ((v = this.queue.poll(10, TimeUnit.MILLISECONDS)) == null && (this.running || !this.queue.isEmpty())) {
            }
            if (v != null) {
                Logger.getAnonymousLogger().info("read " + formatRow(v));
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(HtmlSource.class.getName()).log(Level.SEVERE, null, ex);
        }
        return v;
    }
    
    /**
     * Puts a semicolon after each column, and null columns print as the text null; for example {a,
     * null} gives 'a;null;'.
     */
    public static String formatRow(final Object[] row){
        StringBuilder sb = new StringBuilder();
        for (Object c : row){
            sb.append(c).append(";");
        }
        return sb.toString();
    }
}
