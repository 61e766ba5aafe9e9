/*
 * Sends SQL to a remote formatting service over HTTP and returns the formatted text. formatSql
 * first fetches the service's form page with a GET, then posts an XML request holding the SQL, the
 * vendor and fixed layout options, and reads the formatted SQL from the XML answer. Any failure
 * reaches the caller as is, and the HTTP client is shut down in every case.
 */
package com.valsalia.etl;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.valsalia.core.net.HttpClientFactory;
import com.valsalia.util.DataMappingReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.dom.DOMDocument;

/**<pre>
 * format SQL by means of an online formatting service
</pre>
 */
@SuppressWarnings ("nls")
public class SqlFormatter
{
    private static Logger logger;
    static
    {
        logger = Logger.getLogger (SqlFormatter.class.getName ());
    }

    /**
     * format SQL
     *
     * @param sql SQL to format
     * @param dbVendor database vendor passed to the formatting service
     * @return the formatted SQL, or the given SQL if the response holds none
     */
    public static String formatSql (String sql, String dbVendor) throws IOException, DocumentException
    {
        DefaultHttpClient httpclient = HttpClientFactory.create ();
        try
        {
            // The starting value, returned unchanged when the response has no body or no
            // formattedsql element.
            String result = sql;

            // request the form page before posting
            // the service's address, set with -Dsqlformatter.url=http://host:port
            String service = System.getProperty ("sqlformatter.url", "http://www.dpriver.com");
            HttpGet httpget = new HttpGet (service + "/pp/sqlformat.htm");
            HttpResponse response;
            HttpEntity entity;
            try
            {
                response = httpclient.execute (httpget);
                entity = response.getEntity ();
                // Consuming the body releases the connection before the POST.
                entity.consumeContent ();
            }
            catch (IOException ex)
            {
                // A failed GET is only logged, and the POST is still tried.
                logger.log (Level.SEVERE, null, ex);
            }

            // http post
            DOMDocument sqlpp_request = new DOMDocument ();
            // Building the element through dom4j makes asXML escape characters such as < and & in
            // the SQL.
            Element inputsql = sqlpp_request.addElement ("inputsql");
            inputsql.setText (sql);

            // The request is assembled as text around the escaped inputsql element. Identifiers
            // keep their case only for dbVendor "mssql", in any letter case, and are lowercased
            // for every other vendor, while keywords are always uppercased.
            StringBuilder httpBody = new StringBuilder (
                    "<sqlpp_request>"
                            + "\t<clientid>YOUR-CLIENT-ID</clientid>"
                            + "\t<dbvendor>").append (dbVendor).append ("</dbvendor>"
                            + "\t<outputfmt>SQL</outputfmt>")
                    .append (inputsql.asXML ())
                    .append ("<formatoptions>"
                            + "\t<keywordcs>Uppercase</keywordcs>"
                            + "\t<identifiercs>")
                    .append (dbVendor.equalsIgnoreCase ("mssql") ? "Unchanged" : "LOWERCASE")
                    .append ("</identifiercs>"
                            + "\t<functioncs>InitCap</functioncs>"
                            + "\t<lnbrwithcomma>beforewithspace</lnbrwithcomma>"
                            + "\t<liststyle>stack</liststyle>"
                            + "\t<salign>sleft</salign>"
                            + "\t<quotechar>\"</quotechar>"
                            + "\t<maxlenincm>120</maxlenincm>"
                            + "</formatoptions>"
                            + "</sqlpp_request>");
            // use post
            HttpPost post = new HttpPost (service + "/cgi-bin/ppserver");
            // The body is sent as UTF-8.
            post.setEntity (new StringEntity (httpBody.toString (), "UTF-8"));
            response = httpclient.execute (post);
            entity = response.getEntity ();
            if (entity != null)
            {
                Document res = DataMappingReader.readDocument (entity.getContent ());
                Node sqlRes = res.selectSingleNode ("/sqlpp_result/retvalue");
                // A missing retvalue, or any value other than "0", throws, and the catch below
                // passes that exception on to the caller.
                if (sqlRes == null || !sqlRes.getText ().equals ("0"))
                {
                    throw new Exception ("could not read response!");
                }
                sqlRes = res.selectSingleNode ("/sqlpp_result/formattedsql");
                if (sqlRes != null)
                {
                    result = sqlRes.getText ();
                }
            }
            return result;
        }
        catch (Throwable ex)
        {
            // Every failure, checked or not, reaches the caller unchanged.
            throw sneakyThrow (ex);
        }
        finally
        {
            // Cleanup, also when the request fails
            httpclient.getConnectionManager ().shutdown ();
        }
    } // formatSql

    /** rethrows the given exception without declaring it */
    @SuppressWarnings ("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
    {
        // Erasure turns the cast into a no-op, so the original Throwable is thrown as is.
        throw (T) thrown;
    }
} // class SqlFormatter
