/*
 * Drains a bounded queue of instruments on its own thread. Each polled instrument is processed
 * with the dispatcher's value and posting dates and then handed to the dispatcher's writer queue,
 * while the running flag tells the dispatcher that draining is under way.
 */
package com.valsalia.cashflowengine.instrument;

import com.valsalia.cashflowengine.configuration.Settings;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Batch extends ArrayBlockingQueue<Instrument> implements Runnable {

    /**
     * Integer division, so with 9 slots each batch holds 227 instruments.
     */
    public final static int ARRAYSIZE = 2048 / Dispatcher.SLOTS;
    public boolean running = false;
    private UUID uuid = UUID.randomUUID();
    private Dispatcher dispatcher;

    public Batch(Dispatcher dispatcher) {
        super(ARRAYSIZE);
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {

        running = true;
        Instrument instrument = null;
        
        // Stops at the first empty poll, after which running is cleared.
        while ((instrument = poll()) != null) {
            try {
                // Debug output is on only when the setting debug is "1"; postings are made unless
                // skip_postings is "1".
                instrument.process(dispatcher.valueDate, dispatcher.valueDate_p, dispatcher.valueDate_pp, dispatcher.postingDate, Settings.getString("debug").equals("1"), !Settings.getString("skip_postings").equals("1"));

                // offer the processed instrument to the data writer
                while (!dispatcher.offerReady(instrument)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(Batch.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                
            } catch (Exception ex) {
                // A failing instrument is logged and skipped, so the rest of the batch is still
                // processed.
                Dispatcher.logger.log(Level.SEVERE, "an instrument was not processed " + (instrument != null ? instrument.id : ""), ex);
            }
        }
        running = false;
    }
}
