package com.valsalia.etl;

import java.util.logging.Logger;

/**Registers the logger of this class.
 *
 */
public class LoggerHolder {
      static {
            // Creates the logger for this class once, when the class is first loaded.
            Logger.getLogger(LoggerHolder.class.getName());
      }
}
