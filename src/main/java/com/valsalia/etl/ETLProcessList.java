/*
 * Holds the ETL processes of one XML configuration, keyed by process id, and offers static entry
 * points that parse a file, order processes by their declared dependencies and run them. The
 * constructor turns each process element into an EtlProcess with its options, scripts and groups.
 * Each group holds model entries as ProcessModel and model2 entries as SecondaryModel, which
 * carries a source and a target binding. getDefaultTreeModel shows the same structure as a Swing
 * tree, and the run methods pass the loaded list to an EtlRunner.
 */
package com.valsalia.etl;

import com.valsalia.common.dependency.DependencySorter;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ETLProcessList  extends HashMap<String,EtlProcess>{
	public static final Logger logger = Logger.getLogger(ETLProcessList.class.getName());

	/**
	 * This runs each active script whose phase option equals the given phase, ignoring case, in
	 * the iteration order of proc.scripts; a script with no phase option never runs here.
	 */
	public static void runScriptsForPhase(EtlProcess proc, String phase) throws Throwable {
		for (ScriptTask script : proc.scripts.values()) {
			if (script.isActive()) {
				if (!script.getProperties().containsKey("phase")) continue;
				if (script.getProperties().get("phase").equalsIgnoreCase(phase)){
					script.run(proc);
				}
			}
		}	
	}

	@SuppressWarnings("unchecked")
	public ETLProcessList(Document targetDoc) {
		super();
		loadProcesses(targetDoc);
	}

	@SuppressWarnings("unchecked")
	private void loadProcesses(Document targetDoc) {
		Element eRoot=null;		
		for (Iterator<Element> iter =targetDoc.getRootElement().elementIterator("process"); iter.hasNext();) {
			Element eProcess = iter.next();
			EtlProcess process = new EtlProcess();
			process.name=eProcess.attributeValue("id");
					for (Iterator<Element> iter1 =eProcess.elementIterator("option"); iter1.hasNext();) {
						Element eOption = iter1.next();
						// Option elements become id/value pairs, and a repeated id keeps the last
						// value.
						process.properties.put(eOption.attributeValue("id"), eOption.attributeValue("value"));
					}

					for (Iterator<Element> iter2 =eProcess.elementIterator("script"); iter2.hasNext();) {
						Element eScript = iter2.next();																		
						// The script body is the text of its content child element, and the
						// script's own options go to its properties, not to the process's.
						ScriptTask target = new ScriptTask(eScript.attributeValue("id"),eScript.elementText("content"));
						for (Iterator<Element> iter22 =eScript.elementIterator("option"); iter22.hasNext();) {
							Element eOption = iter22.next();
							target.getProperties().put(eOption.attributeValue("id"), eOption.attributeValue("value"));
						}				
						process.scripts.put(target.name,target);
					}			
			
					for (Iterator<Element> iter3 =eProcess.elementIterator("group"); iter3.hasNext();) {
																			
						Element eGroup = iter3.next();
						ConfigGroup group = new ConfigGroup(eGroup.attributeValue("id"));						
						for (Iterator<Element> iter23 =eGroup.elementIterator("option"); iter23.hasNext();) {
							Element eOption = iter23.next();
							group.options.put(eOption.attributeValue("id"), eOption.attributeValue("value"));
						}
						for (Iterator<Element> iter33 =eGroup.elementIterator("model"); iter33.hasNext();) {
							Element eSubModel = iter33.next();
							// Each ProcessModel gets the process name, its model id and the whole
							// document, and is keyed by modelId.
							ProcessModel target = new ProcessModel(process.name,eSubModel.attributeValue("id"),targetDoc);
							group.subGroups.put(target.modelId, target);
						}
						for (Iterator<Element> iter33 =eGroup.elements("model2").iterator(); iter33.hasNext();) {
							Element eSubModel = iter33.next();
							SecondaryModel target = new SecondaryModel();
							target.uuid = eSubModel.attributeValue("id");
							Element eSource = eSubModel.element("source");
							// Only source mode html, in any case, creates a source object here,
							// and only target mode csv creates a binding; each then reads its
							// settings from its element through readFrom.
							if (eSource.attributeValue("mode").equalsIgnoreCase("html")) {
								target.source = new HtmlSource();
							}
							target.source.readFrom(eSource);
							Element eTarget = eSubModel.element("target");
							if (eTarget.attributeValue("mode").equalsIgnoreCase("csv")) {
								target.binding = new CsvTarget();
							}
							target.binding.readFrom(eTarget);
							group.entries.put(target.uuid, target);
						}
												
						process.models.put(group.name,group);
					}
						
			// The map is keyed by the id attribute, so a repeated process id keeps only the last
			// one read.
			put(process.name, process);
		}			
	}
	
	public DefaultTreeModel getDefaultTreeModel() {
		// Below the Settings root come one node per process, and under each process its scripts
		// followed by its groups. Under each group come its ProcessModel nodes, then its
		// SecondaryModel nodes. Process order follows HashMap iteration and is not fixed.
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Settings", true);
		addTreeNodes(rootNode);
		return new DefaultTreeModel(rootNode);
	}
	
	private void addTreeNodes(DefaultMutableTreeNode rootNode) {
		Iterator<EtlProcess> it = values().iterator();
		while (it.hasNext()) {
			EtlProcess proc = it.next();
			DefaultMutableTreeNode processNode = new DefaultMutableTreeNode(proc, true);
			rootNode.add(processNode);

			for (ScriptTask script : proc.scripts.values()) {
				processNode.add(new DefaultMutableTreeNode(script, true));
			}
			Iterator<ConfigGroup> it2 = proc.models.values().iterator();
			while (it2.hasNext()) {
				ConfigGroup group = it2.next();
				DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode(group, true);
				processNode.add(groupNode);
				Iterator<ProcessModel> it3 = group.subGroups.values().iterator();
				while (it3.hasNext()) {
					ProcessModel model = it3.next();
					DefaultMutableTreeNode modelNode = new DefaultMutableTreeNode(model, true);			
					groupNode.add(modelNode);					
				}
				Iterator<SecondaryModel> it4 = group.entries.values().iterator();
				while (it4.hasNext()) {
					SecondaryModel model = it4.next();
					DefaultMutableTreeNode modelNode = new DefaultMutableTreeNode(model, true);			
					groupNode.add(modelNode);					
				}
			}
		}
	}

	public static ETLProcessList getProcessListFromFile(String dataFile) {
		return getProcessListFromFile(new File(dataFile));
	}
	
	public static ETLProcessList getProcessListFromFile(File inputFile) {
		SAXReader docReader = new SAXReader(false);		
		// Internal DTD declarations, whitespace-only text and comments are all kept in the parsed
		// document.
		docReader.setIncludeInternalDTDDeclarations(true);
		docReader.setStripWhitespaceText(false);
		docReader.setIgnoreComments(false);
		// Validation is off, so a file needs no DTD, and the features set below keep external
		// entities and external DTDs from being loaded.
		docReader.setValidation(false);
		try {
			// external general and parameter entities are not resolved
			docReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = docReader.read(inputFile);		
			return new ETLProcessList(doc);
		} catch (DocumentException | SAXException ex) {
			// Parse errors and feature-setting errors come out as an unchecked
			// IllegalStateException, so this method declares no checked exception.
			throw new IllegalStateException(ex);
		}
	}
	
	
	
	public static String[] getProcessIDsFromFile(File inputFile)  throws Exception {
		ETLProcessList processList = getProcessListFromFile(inputFile);
		TreeMap<String, Set<String>> nodeMap =  new TreeMap<String, Set<String>>();
		
		for (EtlProcess process : processList.values()) {
			// This reads the option named dependancies, spelled so, and splits it on runs of
			// whitespace after trimming, so " B  C " becomes the set {B, C}.
			String depTargetString = process.properties.get("dependancies").trim();
			Set<String> dependencies = DependencySorter.toSet(depTargetString.split("\\s+"));
			nodeMap.put(process.name, dependencies);
		}
		DependencySorter.validateDependencies(nodeMap);
		// validateDependencies is called on the full map before sorting, and the sorted collection
		// of process ids is returned as an array.
		return DependencySorter.sortByDependencies(nodeMap).toArray(new String[0]);
	}
	
	public static EtlProcess getETLProcessFromFile(File inputFile, String processId) {
		ETLProcessList processList = getProcessListFromFile(inputFile);
		// getProcessListFromFile either returns a list or throws, so only an unknown processId
		// leads to null here.
		if (processList != null && processList.containsKey(processId))
			return	processList.get(processId);
		else 
			return null;
	}
	
	
/**
 * runs a single process of the given file with the given logger and output streams
 */
	public static void runProcessFromFile(String inputFile, String processId, Logger logger, PrintStream output, PrintStream error) {
		ETLProcessList processList = getProcessListFromFile(inputFile);
		// An unknown processId gives null here, and reading process.name then throws.
		EtlProcess process = processList.get(processId);				
		EtlRunner runner = new EtlRunner(processList,logger,output,error);
		// The runner gets the whole list along with the chosen process name, not just that one
		// process.
		runner.executeSequence(process.name);
	}	
	
/**
 * runs all processes of the given file with the given logger and output streams
 */
	public static void runAllProcessFromFile(String inputFile, Logger logger, PrintStream output, PrintStream error) throws Exception {
		ETLProcessList processList = getProcessListFromFile(inputFile);
		EtlRunner runner = new EtlRunner(processList,logger,output,error);
		runner.executeWithDependencies();
	}
/**
 * runs all processes of the given file with the default output
 */	
	public static void runAllProcessFromFile(String inputFile) throws Exception {
		ETLProcessList processList = getProcessListFromFile(inputFile);
		// This matches the overload above, except that the EtlRunner is built without a logger or
		// streams.
		EtlRunner runner = new EtlRunner(processList);
		runner.executeWithDependencies();
	}

}
