/*
 * Runs a set of named ETL processes on worker threads, starting each one only after the processes
 * it depends on have finished or been deactivated. executeWithDependencies reads each process's
 * "dependancies" property into the dependencies map, validates and sorts it into executionOrder,
 * then calls startReadyProcesses. Each worker runs runProcess and then calls startReadyProcesses
 * again, so dependents start as soon as their inputs complete. runProcess runs the init, prepare
 * and before scripts, moves the data either to a target connection or into temp files through the
 * shared output streams, then runs the transfer and after scripts. The status codes these methods
 * set are what startReadyProcesses reads to decide what to start.
 */
package com.valsalia.etl;

import com.valsalia.common.dependency.DependencySorter;
import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;
import com.valsalia.util.ThreadListWithSemaphore;
import com.valsalia.util.ThreadWithSemaphore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**<pre>
 * Configure and start ETL processes. The processes can be started concurrently.
</pre>
 */
public class EtlRunner
{
    /**
     * Process names map to processes. A status of 48 means not started, 49 running, 50 finished,
     * 51 failed and 52 deactivated.
     */
    private HashMap<String, EtlProcess> processes;

    /**
     * Maps a process name to the names it depends on. executeWithDependencies fills it and
     * executeSequence clears it; with no entry, startReadyProcesses uses an empty list and the
     * process counts as ready.
     */
    private TreeMap<String, ArrayList<String>> dependencies = new TreeMap<String, ArrayList<String>> ();

    /**
     * Names not yet started, in start order. startReadyProcesses removes a name when it launches
     * that process, while names that never become ready, such as those with a failed dependency,
     * stay in the queue.
     */
    private ConcurrentLinkedQueue<String> executionOrder;

    /**
     * Open output streams keyed by full temp file name, so models of this run that resolve to the
     * same name write through one stream instead of deleting each other's file.
     */
    private java.util.concurrent.ConcurrentHashMap<String, OutputStream> outputStreams =
            new java.util.concurrent.ConcurrentHashMap<String, OutputStream> ();

    /**
     * Raw FileOutputStreams that sit under a GZIPOutputStream; closeStreams closes them after the
     * compressed streams, and entries are never removed.
     */
    private ConcurrentLinkedQueue<OutputStream> closeableStreams =
            new ConcurrentLinkedQueue<OutputStream> ();

    /**
     * Holds the process workers. Each worker acquires its semaphore before runProcess and releases
     * it afterwards, and both execute methods join on this list.
     */
    private ThreadListWithSemaphore threads = new ThreadListWithSemaphore (10);

    private long startTime;

    private Logger logger;

    private PrintStream out, err;

    /**
     * Null arguments fall back to an anonymous logger, System.out and System.err, so later code
     * never checks them for null.
     */
    public EtlRunner (HashMap<String, EtlProcess> processes, Logger log, PrintStream out, PrintStream err)
    {
        this.processes = processes;
        startTime = System.currentTimeMillis ();
        logger = log != null ? log : Logger.getAnonymousLogger ();
        this.out = out != null ? out : System.out;
        this.err = err != null ? err : System.err;
    } // Constructor

    public EtlRunner (HashMap<String, EtlProcess> processes)
    {
        this (processes, null, null, null);
    } // Constructor

    /**
     * Wraps one process in a new map keyed by its name, with the same defaults as passing nulls to
     * the main constructor.
     */
    public EtlRunner (EtlProcess e)
    {
        processes = new HashMap<String, EtlProcess> ();
        processes.put (e.name, e);
        startTime = System.currentTimeMillis ();
        logger = Logger.getAnonymousLogger ();
        out = System.out;
        err = System.err;
    }

    @SuppressWarnings ("nls")
    public final void executeWithDependencies () throws Exception
    {
        // Reset so that the time finish reports covers only this run.
        startTime = System.currentTimeMillis ();
        logger.log (Level.INFO, "started processing, please wait...");
        for (EtlProcess p : processes.values ())
        {
            // Each process needs a "dependancies" property of whitespace-separated names:
            // "extract_a  extract_b" splits into two names, while an empty value splits into one
            // empty string, which startReadyProcesses skips.
            dependencies.put (p.name, DependencySorter.toList (p.properties.get ("dependancies").trim ().split ("\\s+")));
        }
        // Validation happens before sorting and before any process is started.
        DependencySorter.validateDependencies (dependencies);
        // A concurrent queue lets startReadyProcesses remove names while iterating, and lets
        // workers on other threads run that scan.
        executionOrder = new ConcurrentLinkedQueue<String> (DependencySorter.sortByDependencies (dependencies));
        // Drops the first empty name if the sort placed one in the order, so startReadyProcesses
        // never looks up a process named "".
        executionOrder.remove ("");

        try
        {
            logger.log (Level.INFO, "execute in order: {0}", executionOrder.toString ());
        }
        catch (Exception ex)
        {
            Logger.getLogger (EtlRunner.class.getName ()).log (Level.SEVERE, null, ex);
        }

        // Starts only the processes whose dependencies are already done; the others are started
        // later by the workers that finish before them.
        startReadyProcesses ();

        // Waits for the workers, then closes the remaining streams before finish logs the total
        // time.
        threads.join ();
        closeStreams ();
        finish ();
    } // executeWithDependencies

    /**
     * execute the given processes in the given order, without resolving dependencies
     *
     * @param sequence names of the processes
     */
    @SuppressWarnings ("nls")
    public final void executeSequence (final String... sequence)
    {
        startTime = System.currentTimeMillis ();
        logger.log (Level.INFO, "started processing, please wait...");

        dependencies.clear ();
        // With dependencies cleared, every listed process is ready in the first pass of
        // startReadyProcesses, so all are launched in this order at once rather than one after
        // another, each worker still gated by its semaphore. Every name must be a key of
        // processes.
        executionOrder = new ConcurrentLinkedQueue<String> (Arrays.asList (sequence));

        try
        {
            logger.log (Level.INFO, "execute in order: {0}", executionOrder.toString ());
        }
        catch (Exception ex)
        {
            Logger.getLogger (EtlRunner.class.getName ()).log (Level.SEVERE, null, ex);
        }

        startReadyProcesses ();
        threads.join ();

        // finish closes the streams itself, so no separate closeStreams call comes before it.
        finish ();
    } // executeSequence

    /** called when the job has been terminated, either success or failed */
    @SuppressWarnings ("nls")
    private void finish ()
    {
        logger.info ("will close all streams.");
        closeStreams ();
        // Multiplying by 0.001 keeps the fraction of a second, e.g. 2500 ms becomes 2.5 seconds.
        double time = (System.currentTimeMillis () - startTime) * 0.001;
        logger.log (Level.INFO, "ETL done.\nProcessed within {0} seconds", new Object[] { time });
    } // finish

    /** spawn up processes which are ready:<br>
     * <ul>
     * <li> check: loops to check if a process is in a ready state
     * to ensure that the dependent proesses has run</li>
     *
     * <li> start: call a running process which belongs to the current thread</li>
     *</ul>
     */
    @SuppressWarnings ("nls")
    private synchronized void startReadyProcesses ()
    {
        // Called again from each finished worker thread; synchronized, so that two threads ending
        // together cannot both find the same process ready and start it twice.
        // executionOrder is a concurrent queue so that removing entries while iterating does not
        // throw.
        for (String processid : executionOrder)
        {
            // The looked-up process is used without a null check, so every name in executionOrder
            // must be a key of processes.
            final EtlProcess process = processes.get (processid);
            // not started yet , only those are considered
            if (process.getStatus () == 48)
            {
                // 1. check: loops to check if a process is in a ready state
                // to ensure that the dependent proesses has run
                boolean ready = true;
                // A process with no entry, as after executeSequence, gets an empty list and is
                // ready at once.
                ArrayList<String> dep = dependencies.containsKey (processid) ? dependencies.get (processid) : new ArrayList<String> ();
                for (String d : dep)
                {
                    // Empty names come from an empty dependancies property and are ignored.
                    if (d != null && d.length () > 0)
                    {
                        EtlProcess depProcess = processes.get (d);
                        int depStatus = depProcess.getStatus ();
                        // finished or deactivated
                        ready &= (depStatus == 50 || depStatus == 52);
                        if (depStatus == 51) // failed
                        {
                            logger.log (Level.WARNING, "Process {0} failed due to failed dependency {1}", new Object[] { processid, d });
                            // The process is marked failed without ever starting. Since its status
                            // is no longer 48, later passes skip it, and its own dependents fail
                            // the same way when they are checked.
                            process.setStatus (51);
                        }
                        else if (depStatus == 49) // running
                        {
                            // Only logged; ready is already false, so the process is checked again
                            // when the next worker finishes.
                            logger.log (Level.WARNING, "Process {0} is waiting for dependency {1}", new Object[] { processid, d });
                        }
                    }
                }

                // 2. start: call a running process which belongs to the current thread
                if (ready)
                {
                    // Removed and marked running before its worker exists, so later iterations of
                    // this pass, and passes from other threads, see status 49 and do not start it
                    // again.
                    executionOrder.remove (process.name);
                    process.setStatus (49); // running
                    logger.log (Level.INFO, "Start process {0} when all dependencies done.", new Object[] // logRecord
                            { processid });
                    threads.add (new ThreadWithSemaphore ()
                    {
                        @Override
                        public final void run ()
                        {
                            // Acquired inside run, on the worker's own thread, and not in
                            // startReadyProcesses, which holds the object lock while it adds
                            // workers.
                            this.acquireSemaphore ();
                            try
                            {
                                runProcess (process, logger, out, err);
                            }
                            catch (Throwable ex)
                            {
                                // a process that throws has failed, so its dependents do not wait for it
                                logger.log (Level.SEVERE, "Process " + processid + " failed", ex);
                                process.setStatus (51); // failed
                            }
                            this.releaseSemaphore ();
                            logger.log (Level.INFO, "Process {0} is ready.", new Object[] // logRecord
                                    { processid });
                            // Rescans with this process now at 50, 51 or 52, so processes waiting
                            // on it start or are marked failed. The call waits for the object lock
                            // if another thread is scanning.
                            startReadyProcesses ();
                        }
                    });
                }
            }
        }
    } // startReadyProcesses

    /**
     * Flushes and closes every stream still in outputStreams, then every raw file stream in
     * closeableStreams. A failing stream is logged and the rest are still closed. writeOutputs
     * already removes and closes the streams it opened, so outputStreams is normally empty by now.
     */
    private void closeStreams ()
    {
        // close existing Streams:
        for (OutputStream oos : outputStreams.values ())
        {
            try
            {
                oos.flush ();
                oos.close ();
            }
            catch (IOException ex)
            {
                logger.log (Level.SEVERE, null, ex);
            }
        }
        for (OutputStream oos : closeableStreams)
        {
            try
            {
                oos.flush ();
                oos.close ();
            }
            catch (IOException ex)
            {
                logger.log (Level.SEVERE, null, ex);
            }
        }
    } // closeStreams

    /**<pre>
     * Run Process:
      - run the init, prepare and before scripts
      - transfer the data of all active models, either into files or into the target connection
      - run the transfer and after scripts
     * </pre>
     *
     * @param process
     * @return always 0
     */
    @SuppressWarnings ("nls")
    private int runProcess (EtlProcess process, Logger logger, PrintStream out, PrintStream err)
    {
        // A deactivated process runs no scripts and no transfers; its status stays 52.
        if (process.hasProperty ("active") && !process.getProperty ("active").equals ("1"))
        {
            // Any "active" value other than "1" deactivates; a process without the property counts
            // as active.
            process.setStatus (52); // deactivated
            logger.log (Level.WARNING, "Process {0} was deactivated, please check the dependencies by yourself.", process.name);
            return 0;
        }

        // ##process configs
        int numberOfLoaders = GlobalVars.hasKey ("THREADS") ? Integer.valueOf (GlobalVars.getValue ("THREADS")) : 2;
        // The "connection" property names the source; a "targetConnection" property switches the
        // run from writing files to a transfer between connections.
        ETLConnection srcConn = ETLConnectionMap.get (process.getProperty ("connection"));
        ETLConnection targetConn = null;
        if (process.hasProperty ("targetConnection"))
        {
            targetConn = ETLConnectionMap.get (process.getProperty ("targetConnection"));
        }
        // destinationPath is used as a prefix with no separator added. concat "1" puts all models
        // into that one directory. compress "1" selects gzip output, and file runs need compress
        // set because writeOutputs calls equalsIgnoreCase on it.
        String outDir = process.getProperty ("destinationPath");
        String concat = process.getProperty ("concat");
        String compress = process.getProperty ("compress");

        // ## transfer
        try
        {
            // Scripts
            runScripts (process, "init", logger, out, err);
            // PREPARE
            runScripts (process, "prepare", logger, out, err);
            // BEFORE
            runScripts (process, "before", logger, out, err);
        }
        catch (Throwable ex)
        {
            logger.log (Level.WARNING, (new StringBuilder ("A script failed to execute, set process ").append (process.name)
                    .append (" to failed")).toString (), ex);
            // A failing init, prepare or before script marks the process failed, yet the transfer
            // below still runs. runScripts rethrows at the first failure, so the remaining scripts
            // of these three phases are skipped.
            process.setStatus (51); // failed
        }

        if (targetConn != null)
        {
            // Nothing is written to disk here; concat, compress and destinationPath are not used.
            transferBetween (process, srcConn, targetConn, logger, numberOfLoaders);
        }
        else
        {
            // ## run ETL :: write the files to disk
            writeOutputs (numberOfLoaders, process, concat, outDir, logger, compress, srcConn);
        }

        try
        {
            // Transfer Scipts
            runScripts (process, "transfer", logger, out, err);
            // After Scripts
            runScripts (process, "after", logger, out, err);
        }
        catch (Throwable ex)
        {
            logger.log (Level.WARNING, (new StringBuilder ("A script failed to execute, set process ").append (process.name)
                    .append (" to failed")).toString (), ex);
            // A failing transfer script also skips the after scripts.
            process.setStatus (51); // failed
        }

        // finished: a still running process is done now
        if (process.getStatus () == 49)
        {
            // Only a still-running process becomes finished, so a 51 set by a script or by a
            // writeOutputs error is kept.
            process.setStatus (50);
        }

        // The worker ignores this value; the outcome is reported only through the process status.
        return 0;
    } // runProcess

    /**
     * Runs each active script whose "phase" property equals the given phase ignoring case, e.g.
     * "Before" matches "before", in the order process.scripts iterates. Scripts without a phase
     * never run. The first failure is logged and rethrown, so later scripts in the same call do
     * not run.
     */
    private static void runScripts (EtlProcess process, String phase, Logger logger, PrintStream out, PrintStream err) throws Throwable
    {
        for (ScriptTask task : process.scripts.values ())
        {
            if (task.isActive () && task.getProperties ().containsKey ("phase")
                    && task.getProperties ().get ("phase").equalsIgnoreCase (phase))
            {
                try
                {
                    task.run (process, logger, out, err);
                }
                catch (Throwable tw)
                {
                    logger.log (Level.SEVERE, (new StringBuilder ("Script ")
                            .append (task.name)
                            .append (" or process ").append (process.name).append ("failed")).toString (),
                            tw);
                    throw tw;
                }
            }
        }
    } // runScripts

    /**
     * Creates one LoaderThread per model of each active group, each reading from srcConn into a
     * temp file. It waits for all of them before closing the files this call opened. runProcess
     * ignores the returned loader count.
     */
    private int writeOutputs (int numberOfLoaders, EtlProcess process, String concat, String outDir, Logger logger, String compress,
            ETLConnection srcConn)
    {
        ConfigGroup grp;
        ThreadListWithSemaphore loaders = new ThreadListWithSemaphore (numberOfLoaders);
        ArrayList<String> opened = new ArrayList<String> ();
        String writeToFilename;
        File file;

        for (Iterator<ConfigGroup> it = process.models.values ().iterator (); it.hasNext ();)
        {
            // Once the INTERUPT global variable is set, no new loaders are created; loaders
            // already added are still waited for in the join below.
            if (GlobalVars.hasKey ("INTERUPT"))
            {
                break;
            }
            grp = it.next ();
            if (grp.isActive ())
            {
                for (Iterator<ProcessModel> itm = grp.subGroups.values ().iterator (); itm.hasNext ();)
                {
                    if (GlobalVars.hasKey ("INTERUPT"))
                    {
                        // This break leaves only the model loop; the check above then ends the
                        // group loop.
                        break;
                    }
                    ProcessModel m = itm.next ();
                    // check target dir
                    String outDir2 = (concat != null && concat.equalsIgnoreCase ("1") ? outDir : outDir.concat (m.modelId).concat (File.separator));
                    file = new File (outDir2);
                    if (!file.exists ())
                    {
                        // mkdirs also creates missing parents. Its result is not checked, so a
                        // directory that cannot be made surfaces as an IOException when the file
                        // is opened below.
                        file.mkdirs ();
                        logger.log (Level.INFO, "create directory {0}", outDir2);
                    }
                    String program = m.options.get ("program");

                    if (program.startsWith ("file:/"))
                    {
                        try
                        {
                            // A file: URL is reduced to its file name without the ".ldr" suffix:
                            // "file:/ldr/orders.ldr" becomes "orders", with setLength cutting the
                            // last four characters.
                            file = new File (new URL (program).toURI ());
                            program = file.getName ();
                            if (program.endsWith (".ldr"))
                            {
                                StringBuilder r = new StringBuilder (program);
                                r.setLength (r.length () - 4);
                                program = r.toString ();
                            }
                        }
                        catch (MalformedURLException ex)
                        {
                            logger.log (Level.SEVERE, null, ex);
                            process.setStatus (51); // failed
                        }
                        catch (URISyntaxException ex)
                        {
                            logger.log (Level.SEVERE, null, ex);
                            process.setStatus (51); // failed
                        }
                    }

                    // The directory, the program, an optional "." plus the COMPANY global, then
                    // ".tmp" or ".tmp.gz", e.g. "/data/out/m1/orders.c01.tmp.gz".
                    writeToFilename = outDir2.concat (program);
                    if (GlobalVars.hasKey ("COMPANY"))
                    {
                        writeToFilename = writeToFilename.concat (".").concat (GlobalVars.getValue ("COMPANY"));
                    }
                    writeToFilename += compress.equalsIgnoreCase ("1") ? ".tmp.gz" : ".tmp";
                    LoaderThread tr;
                    OutputStream dos = null;
                    try
                    {
                        // A name already open in this run, such as two models sharing a program
                        // under concat "1", reuses the stream, so both loaders write into one
                        // file.
                        if (outputStreams.containsKey (writeToFilename))
                        {
                            dos = outputStreams.get (writeToFilename);
                        }
                        else
                        {
                            file = new File (writeToFilename);
                            if (file.exists ())
                            {
                                // A leftover file is deleted only when its name is first opened in
                                // this run, never while this runner holds a stream for it.
                                file.delete ();
                                logger.log (Level.FINER, "delete existing file {0}", writeToFilename);
                            }

                            if (compress.equalsIgnoreCase ("1"))
                            {
                                java.io.FileOutputStream fos = new java.io.FileOutputStream (file);
                                // Recorded so that closeStreams can also close the file stream
                                // under the gzip wrapper.
                                closeableStreams.add (fos);
                                dos = new java.util.zip.GZIPOutputStream (fos);
                            }
                            else
                            {
                                dos = new java.io.FileOutputStream (file);
                            }
                            // Registered for reuse by name, and listed in opened so this call
                            // closes it once its own loaders are done.
                            outputStreams.put (writeToFilename, dos);
                            opened.add (writeToFilename);
                        }
                        tr = new LoaderThread (srcConn, m, dos, logger);
                        loaders.add (tr);
                    }
                    catch (IOException ex)
                    {
                        logger.log (Level.SEVERE, null, ex);
                        // An open failure marks the process failed and skips only this model; the
                        // other models are still loaded.
                        process.setStatus (51); // failed
                    }
                } // models
            } // active
        } // configGrp
        // Waits for all loaders of this process, then flushes and closes the files it opened, so
        // that its transfer and after scripts read them whole.
        loaders.join ();
        for (String name : opened)
        {
            try
            {
                // Removing the name lets a later process open, and so delete and rewrite, the same
                // file. Closing a GZIPOutputStream writes its trailer and closes the file stream
                // beneath it.
                outputStreams.remove (name).close ();
            }
            catch (IOException ex)
            {
                logger.log (Level.SEVERE, null, ex);
                process.setStatus (51); // failed
            }
        }
        return loaders.size ();
    }

    /**
     * Walks the active groups and models as writeOutputs does, but each LoaderThread moves the
     * model data from srcConn to targetConn, and no files are involved. It returns only after
     * joining all loaders of this process.
     */
    private static int transferBetween (EtlProcess process, ETLConnection srcConn, ETLConnection targetConn, Logger logger,
            int numberOfLoaders)
    {
        ConfigGroup grp;
        ThreadListWithSemaphore loaders = new ThreadListWithSemaphore (numberOfLoaders);
        LoaderThread tr;
        for (Iterator<ConfigGroup> it = process.models.values ().iterator (); it.hasNext ();)
        {
            if (GlobalVars.hasKey ("INTERUPT"))
            {
                break;
            }
            grp = it.next ();
            if (grp.isActive ())
            {
                for (Iterator<ProcessModel> itm = grp.subGroups.values ().iterator (); itm.hasNext ();)
                {
                    if (GlobalVars.hasKey ("INTERUPT"))
                    {
                        break;
                    }
                    ProcessModel m = itm.next ();
                    tr = new LoaderThread (srcConn, m, targetConn, logger);
                    loaders.add (tr);
                }
            }
        }
        loaders.join ();
        return loaders.size ();
    }
}
// end class EtlRunner
