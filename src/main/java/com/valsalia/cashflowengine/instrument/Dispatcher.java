/*
 * Runs instruments in parallel batches: a ring of SLOTS batches is filled one at a time, and each
 * full batch is moved to the front and started on its own thread. Batches hand processed
 * instruments back through offerReady, which feeds the writer queue and calls the data writer
 * whenever that queue is full. join empties the ring on the calling thread, running batches that
 * were never started and waiting for the rest. processDatabase and the test methods load or clone
 * instruments, call addInstrument for each and then join.
 */
package com.valsalia.cashflowengine.instrument;

import com.valsalia.cashflowengine.calendar.IndexedCalendarMap;
import com.valsalia.cashflowengine.configuration.Settings;
import com.valsalia.database.DataReader;
import com.valsalia.database.DataWriter;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Dispatcher extends LinkedList<Batch> {

    public final static Logger logger = Logger.getLogger(Dispatcher.class.getName());
    /**
     * One batch more than there are processors; it also divides the batch capacity in Batch.
     */
    public final static int SLOTS = Runtime.getRuntime().availableProcessors() + 1;
    public Date valueDate;
    public Date valueDate_p;
    public Date valueDate_pp;
    public Date postingDate;

    /**
     * The four dates are read by each batch when it processes an instrument.
     */
    public Dispatcher(Date valueDate, Date valueDate_p, Date valueDate_pp, Date postingDate) {
        this.valueDate = valueDate;
        this.valueDate_p = valueDate_p;
        this.valueDate_pp = valueDate_pp;
        this.postingDate = postingDate;

        // create the batches
        for (int i = 0; i < SLOTS; i++) {
            add(new Batch(this));
        }
    }

    public void addAllInstruments(Collection<Instrument> instruments) {
        for (Instrument instrument : instruments) {
            addInstrument(instrument);
        }
    }

    public void addInstrument(Instrument instrument) {
        // Waits while the batch being filled is still running from an earlier round, so no
        // instrument is added to a queue that is being drained.
        while (peekLast().running) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                Logger.getLogger(Dispatcher.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // When the last batch is full, it moves to the front and starts on a new thread, the next
        // batch becomes the one to fill, and the offer is retried. With 9 slots, the 228th
        // instrument starts the first batch.
        while (!peekLast().offer(instrument)) {
            Batch batch = pollLast();
            addFirst(batch);
            new Thread(batch).start();
        }
    }

    /**
     * Holds the calling batch until the writer queue accepts the instrument, calling
     * writeInstrumentMeasures each time the offer fails; it returns only true.
     */
    public boolean offerReady(Instrument instrument) {
        while (!DataWriter.instrumentQueue.offer(instrument)) {
            try {
                DataWriter.writeInstrumentMeasures(valueDate, postingDate.getTime(), Settings.getString("BOOK_CURRENCY"));
            } catch (Exception ex) {
                Logger.getLogger(Dispatcher.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return true;
    }

    /**
     * Batches are removed from the front, so the ring is empty afterwards. Non-empty batches that
     * were never started are run on the calling thread, and started ones are waited for until
     * their running flag clears.
     */
    public void join() {
        Batch batch = null;
        while ((batch = pollFirst()) != null) {
            if (!batch.running && batch.size() > 0) {
                batch.run();
            }
            while (batch.running) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    Logger.getLogger(Dispatcher.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Cycles through the list: with 3 instruments and 7 occurrences the sources are 0, 1, 2, 0, 1,
     * 2, 0, and the clones get the id suffixes -0 to -6. An empty list fails on the first get.
     */
    public void performanceTest(List<Instrument> instruments, int occurrencesPerInstrument) {

        int i = 0;
        long startTime = System.currentTimeMillis();
        int length = instruments.size();

        for (int j = 0; j < occurrencesPerInstrument; j++) {

            // process the instrument and offer it to the writer process
            Instrument instrument = instruments.get(i);

            // prepare the iteration instrument
            Instrument newInstrument = instrument.clone();
            newInstrument.id = instrument.id + "-" + String.valueOf(j);
            addInstrument(newInstrument);

            //loop through the instrument list
            i++;
            if (i == length) {
                i = 0;
            }

        }

        // join the threads
        join();

        long finishTime = System.currentTimeMillis();
        long operationTime = finishTime - startTime;

        System.out.println("ran " + occurrencesPerInstrument + " in " + operationTime * 0.001 + " seconds on " + Runtime.getRuntime().availableProcessors() + " slots.");
        // Throughput per processor: 1000 instruments in 10 seconds on 4 processors gives 25, and
        // the 16-core estimate below is then 25 * 16 * 3600 = 1,440,000 per hour.
        double speedPerSecondPerCore = occurrencesPerInstrument / (Runtime.getRuntime().availableProcessors() * operationTime * 0.001);
        System.out.println("instrument per second and core: " + speedPerSecondPerCore);
        double speedPerHours16Core = speedPerSecondPerCore * 16 * 3600;
        System.out.println("instruments per hours on 16 cores: " + speedPerHours16Core);
    }

    /**
     * All reference maps are read before the first instrument, and the rate curve map is read
     * after the calendar map because it uses the calendar named XETRA.
     */
    public void processDatabase() throws Exception {
        // load the reference data maps
        DataReader.readCalendarMap();
        DataReader.readCurrencyMap();
        DataReader.readRateMap();
        DataReader.readRateCurveMap(IndexedCalendarMap.get("XETRA"));
        DataReader.readFeeTypeMap();
        DataReader.readScriptMap();
        DataReader.readAccountingScopes();

        // The timing includes reading each instrument, since reading and batch processing overlap.
        long startTime = System.currentTimeMillis();

        List<String> instrumentIDList = DataReader.getInstrumentIDList();
        int occurrencesPerInstrument = instrumentIDList.size();
        logger.log(Level.INFO, "Found {0} instruments in database.", occurrencesPerInstrument);
        for (String instrumentID : instrumentIDList) {
            Instrument instrument = DataReader.readInstrument(instrumentID, valueDate);
            addInstrument(instrument);
        }
        logger.log(Level.INFO, "All {0} instruments loaded, processing is in progress.", occurrencesPerInstrument);

        join();

        long finishTime = System.currentTimeMillis();
        long operationTime = finishTime - startTime;

        logger.info("ran " + occurrencesPerInstrument + " in " + operationTime * 0.001 + " seconds on " + Runtime.getRuntime().availableProcessors() + " slots.");
        double speedPerSecondPerCore = occurrencesPerInstrument / (Runtime.getRuntime().availableProcessors() * operationTime * 0.001);
        logger.info("instrument per second and core: " + speedPerSecondPerCore);
        
        // finalize the transactions and close the statements, also when an instrument failed
        try {
            // The final write follows join, so it happens after all batches have finished; closing
            // the statements sits in finally so it runs even if that write throws.
            DataWriter.writeInstrumentMeasures(valueDate, postingDate.getTime(), Settings.getString("BOOK_CURRENCY"));
        } finally {
            DataWriter.closeStatements();
        }
         

    }

    /**
     * Deletes all stored data first, then writes the clones so that processDatabase reads them
     * back; the reported time also covers loading the reference maps.
     */
    public void processDatabasePerformanceTest(List<Instrument> instruments, int occurrencesPerInstrument) throws Exception {

        // delete all data from the database
        logger.info("delete all data from the database");
        DataWriter.deleteAllData();

        // write the instruments to the database ready to be loaded
        logger.log(Level.INFO, "write {0} the instruments into the database", occurrencesPerInstrument);
        int i = 0;
        int length = instruments.size();
        for (int j = 0; j < occurrencesPerInstrument; j++) {

            Instrument instrument = instruments.get(i);

            // prepare the iteration instrument and write it to the database
            Instrument newInstrument = instrument.clone();
            newInstrument.id = instrument.id + "-" + String.valueOf(j);
            DataWriter.writeInstrument(newInstrument);

            //loop through the instrument list
            i++;
            if (i == length) {
                i = 0;
            }

        }
        logger.log(Level.INFO, "load {0} instruments from the database and start the processing", occurrencesPerInstrument);
        long start = System.currentTimeMillis();

        processDatabase();

        long stop = System.currentTimeMillis();
        long operationTime = stop - start;

        System.out.println("ran " + occurrencesPerInstrument + " in " + operationTime * 0.001 + " seconds on " + Runtime.getRuntime().availableProcessors() + " slots.");
        double speedPerSecondPerCore = occurrencesPerInstrument / (Runtime.getRuntime().availableProcessors() * operationTime * 0.001);
        System.out.println("instrument per second and core: " + speedPerSecondPerCore);
    }
}
