/* Stand-in for the online SQL formatting service at www.dpriver.com (an outside server that can't be
 * reached from here): a small HTTP server on this machine answering the requests SqlFormatter sends,
 * GET /pp/sqlformat.htm and POST /cgi-bin/ppserver, with the SQL formatted: keywords upper-cased and
 * a line break before each clause. Start it with
 *   java -cp <classes> com.dpriver.ppserver.SqlFormatServer [port]      (default port 8765)
 * and point SqlFormatter at it with -Dsqlformatter.url=http://localhost:<port>. */
package com.dpriver.ppserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * HTTP server formatting the SQL of an sqlpp_request and answering with an sqlpp_result.
 */
public class SqlFormatServer {

    private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
            "SELECT", "DISTINCT", "FROM", "WHERE", "AND", "OR", "NOT", "IN", "EXISTS", "BETWEEN", "LIKE",
            "IS", "NULL", "AS", "ON", "USING", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS",
            "NATURAL", "GROUP", "ORDER", "BY", "HAVING", "UNION", "ALL", "INTERSECT", "EXCEPT", "MINUS",
            "LIMIT", "OFFSET", "FETCH", "FIRST", "NEXT", "ROWS", "ONLY", "ASC", "DESC", "CASE", "WHEN",
            "THEN", "ELSE", "END", "INSERT", "INTO", "VALUES", "UPDATE", "SET", "DELETE", "WITH",
            "CREATE", "TABLE", "VIEW", "DROP", "ALTER", "ADD", "PRIMARY", "KEY", "DEFAULT", "TRUNCATE"));

    /** Words that start a clause and so begin a new line. */
    private static final Set<String> CLAUSES = new HashSet<String>(Arrays.asList(
            "SELECT", "FROM", "WHERE", "GROUP", "ORDER", "HAVING", "UNION", "INTERSECT", "EXCEPT", "MINUS",
            "LIMIT", "OFFSET", "FETCH", "INSERT", "VALUES", "UPDATE", "SET", "DELETE", "WITH", "JOIN",
            "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "NATURAL"));

    /** Words after which JOIN or OUTER stays on the same line. */
    private static final Set<String> JOIN_PREFIXES = new HashSet<String>(Arrays.asList(
            "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "NATURAL", "OUTER"));

    /** Quoted literals and identifiers, comments, words, blanks, then any other character. */
    private static final Pattern TOKEN = Pattern.compile(
            "'(?:[^']|'')*'|\"[^\"]*\"|--[^\\n]*|/\\*.*?\\*/|[A-Za-z_][A-Za-z0-9_$#]*|\\s+|.", Pattern.DOTALL);

    /**
     * Formats the SQL: keywords in upper case, blanks outside literals and comments folded to one
     * space, and each clause on a new line.
     */
    static String format(String sql) {
        StringBuilder out = new StringBuilder();
        String previous = "";
        Matcher m = TOKEN.matcher(sql.trim());
        while (m.find()) {
            String token = m.group();
            String upper = token.toUpperCase();
            if (Character.isWhitespace(token.charAt(0))) {
                // A line comment keeps its line end; other blanks become one space.
                if (previous.startsWith("--") && token.contains("\n")) {
                    newLine(out);
                } else if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                    out.append(' ');
                }
                continue;
            }
            if (KEYWORDS.contains(upper)) {
                // LEFT and RIGHT before "(" are functions; JOIN and OUTER after a join word stay put.
                boolean function = (upper.equals("LEFT") || upper.equals("RIGHT")) && sql.substring(m.end()).trim().startsWith("(");
                boolean joined = (upper.equals("JOIN") || upper.equals("OUTER")) && JOIN_PREFIXES.contains(previous);
                if (CLAUSES.contains(upper) && !function && !joined) {
                    newLine(out);
                }
                token = upper;
            }
            out.append(token);
            previous = upper;
        }
        return out.toString().trim();
    }

    /** Ends the current line, dropping trailing blanks; nothing at the start or on an empty line. */
    private static void newLine(StringBuilder sb) {
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') {
            sb.setLength(sb.length() - 1);
        }
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
            sb.append('\n');
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Answers an sqlpp_request: retvalue 0 with the formatted SQL, or 1 with the error message.
     */
    static void handleRequest(HttpExchange exchange) throws IOException {
        String result;
        try {
            // The client sends the request as text in the charset named by its content type.
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Matcher cs = Pattern.compile("charset=([^;\\s]+)").matcher(type == null ? "" : type);
            Charset charset = cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.ISO_8859_1;
            StringBuilder request = new StringBuilder();
            try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), charset)) {
                char[] buffer = new char[4096];
                for (int n; (n = reader.read(buffer)) > 0; ) {
                    request.append(buffer, 0, n);
                }
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(request.toString())));
            String sql = doc.getElementsByTagName("inputsql").item(0).getTextContent();
            result = "<retvalue>0</retvalue><formattedsql>" + escape(format(sql)) + "</formattedsql>";
        } catch (Exception ex) {
            result = "<retvalue>1</retvalue><errormessage>" + escape(String.valueOf(ex)) + "</errormessage>";
        }
        reply(exchange, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><sqlpp_result>" + result + "</sqlpp_result>");
    }

    /**
     * Starts the server on this machine's loopback address at the given port; 0 picks a free one.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pp/sqlformat.htm", exchange -> reply(exchange, "text/html",
                "<html><body>SQL formatter stand-in</body></html>"));
        server.createContext("/cgi-bin/ppserver", SqlFormatServer::handleRequest);
        server.start();
        return server;
    }

    /**
     * Runs the server until the process ends; the first argument is the port (default 8765).
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("SQL format stand-in listening on http://localhost:" + server.getAddress().getPort());
    }
}
