/*
 * Holds a named script body plus string options (active, phase, language) and runs the body
 * through the javax.script API. evaluate finds a ScriptEngine for the language and caches one
 * engine per lowercased language name in a static map shared by all tasks. It binds the logger,
 * the ETLConnectionMap class, every GlobalVars entry and the process properties as variables, then
 * evaluates the body. writeTo stores the body and options under a script element.
 */
package com.valsalia.etl;

import com.valsalia.etl.database.ETLConnectionMap;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

import org.dom4j.Element;
import org.dom4j.dom.DOMElement;

public class ScriptTask {

    /**
     * Shared by all tasks: an engine found once is reused for later scripts in that language, and
     * its context writers are set again on each evaluate.
     */
    private final static HashMap<String, ScriptEngine> engineCache = new HashMap<String, ScriptEngine>();
    private final static Logger logger = Logger.getLogger(ScriptTask.class.getName());
    public String name, body;
    private TreeMap<String, String> properties;

    public ScriptTask(final String name, final String body) {
        this.name = name;
        this.body = body;
        this.properties = new TreeMap<String, String>();
        // Defaults: active '1' makes isActive true and language groovy selects the engine; phase
        // is only stored and written out here.
        properties.put("active", "1");
        properties.put("phase", "init");
        properties.put("language", "groovy");
    }

    /**
     * Uses the anonymous logger and the standard streams for the script, and logs the timing at
     * FINE in seconds on the class logger (1500 ms gives 1.5). If evaluate throws, the finish
     * message is not logged.
     */
    public final void run(final EtlProcess p) throws Throwable {
        logger.log(Level.FINE, "process {0} starts script {1}", new Object[]{p.name, this.name});
        final long beginTime = System.currentTimeMillis();
        
        this.evaluate(p, Logger.getAnonymousLogger(), System.out, System.err);
        
        double timeUsed = (System.currentTimeMillis() - beginTime) * 0.001;
        logger.log(Level.FINE, "process {0} finished script {1} in {2} seconds.", new Object[]{p.name, this.name, timeUsed});
    }
    
    /**
     * Same as the other run, but the caller's logger and streams serve both the script and the
     * timing messages.
     */
    public final void run(final EtlProcess p, final Logger logger, final PrintStream info, final PrintStream error) throws Throwable {
        logger.log(Level.FINE, "process {0} starts script {1}", new Object[]{p.name, this.name});
        final long beginTime = System.currentTimeMillis();
        
        this.evaluate(p, logger, info, error);
        
        double timeUsed = (System.currentTimeMillis() - beginTime) * 0.001;
        logger.log(Level.FINE, "process {0} finished script {1} in {2} seconds.", new Object[]{p.name, this.name, timeUsed});
    }
    
    @SuppressWarnings("unchecked")
    private Object evaluate(final EtlProcess p, final Logger logger, final PrintStream info, final PrintStream error) throws Throwable {
        Object ret = null;
        // Lowercasing makes 'Groovy' and 'groovy' share one cache entry; groovy is the fallback
        // when the option was removed through getProperties.
        final String pLang = this.properties.containsKey("language") ? this.properties.get("language").toLowerCase() : "groovy";
        ScriptEngine engine = null;
        
        if (engineCache.containsKey(pLang)) {
            engine = engineCache.get(pLang);
        } else {
            final ScriptEngineManager mgr = new ScriptEngineManager();
            final List<ScriptEngineFactory> factories = mgr.getEngineFactories();

            // The loop has no break, so when several factories report the same language name, the
            // last one is the one cached and used.
            for (ScriptEngineFactory factory : factories) {
                logger.log(Level.FINER, "found {0} providing language {1} version {2}", new Object[]{factory.getEngineName(), factory.getLanguageName(), factory.getEngineVersion()});
                if (factory.getLanguageName().equalsIgnoreCase(pLang)) {
                    logger.log(Level.FINER, "use {0} providing language {1} version {2}", new Object[]{factory.getEngineName(), factory.getLanguageName(), factory.getEngineVersion()});
                    engine = factory.getScriptEngine();
                    engineCache.put(pLang, engine);
                }
            }
        }

        // When no factory matched, nothing is cached, so the next evaluate searches again before
        // throwing.
        if (engine != null) {
            engine.getContext().setWriter(new PrintWriter(error, true));
            engine.getContext().setErrorWriter(new PrintWriter(info, true));
            // Bindings are new on each call, so variables from one run do not carry into the next.
            // Later puts win, so a process property overrides a global of the same name, and
            // either can shadow logger or connections.
            final Bindings bindings = engine.createBindings();
            bindings.put("logger", logger);
            bindings.put("connections", ETLConnectionMap.class);

            // expose local global vars
            for (Map.Entry<String, String> e : GlobalVars.getAll().entrySet()) {
                bindings.put(e.getKey(), e.getValue());
            }

            // expose process properties            
            for (Map.Entry<String, String> e : p.properties.entrySet()) {
                bindings.put(e.getKey(), e.getValue());
            }

            // A script can signal failure by returning a Throwable, which is rethrown to the
            // caller of run; any other non-null result is only logged at INFO.
            if ((ret = engine.eval(this.body, bindings)) != null) {
                logger.log(Level.INFO, "Script returned: resultValue={0}", ret);
                if (ret instanceof Throwable) {
                    throw (Throwable) ret;
                }
            }
        } else {
            throw new Exception("No Script Engine found for language " + pLang);
        }
        return ret;
    }

    /**
     * Only the value '1' counts as active; a missing key or any other value means inactive.
     */
    public final boolean isActive() {
        if (this.properties.get("active") == null) {
            return false;
        } else {
            return this.properties.get("active").equalsIgnoreCase("1");
        }
    }

    /**
     * On the first write it creates the script element with a content child marked xml:space
     * preserve; later writes reuse that element. Each write replaces the content text and updates
     * or adds one option per property. Options removed from properties stay in the element.
     */
    public final Element writeTo(final Element root) {

        Element script = (Element) root.selectSingleNode("script[@id='" + this.name + "']");
        if (script == null) {
            script = root.addElement("script");
            script.addAttribute("id", this.name);
            Element content = script.addElement("content");
            content.addAttribute("xml:space", "preserve");
        }

        Element cNode = script.element("content");
        cNode.setText(this.body);

        for (Map.Entry<String, String> e : this.properties.entrySet()) {
            Element node = (Element) script.selectSingleNode("option[@id='" + e.getKey() + "']");
            if (node == null) {
                Element prop = new DOMElement("option");
                prop.addAttribute("id", e.getKey());
                prop.addAttribute("value", e.getValue());
                script.add(prop);
            } else {
                node.setAttributeValue("value", e.getValue());
            }
        }

        return script;
    }
    
    /**
     * Returns the live map, so callers change options such as language or active directly.
     */
    public final TreeMap<String,String> getProperties(){
        return this.properties;
    }

    @Override
    public String toString() {
        return "script " + this.name;
    }
}
