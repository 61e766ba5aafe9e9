/*
 * Binds a CSV output target to a "target" child element, writing mode "csv" with the file name and
 * reading the name back in readFrom.
 */
package com.valsalia.etl;

import org.dom4j.Element;

public final class CsvTarget extends ElementBinding {

      @Override
      public final Element writeTo( Element root ) {

            // The first existing target child is reused, so repeated writes overwrite its
            // attributes.
            Element targetElement = root.element( "target" );
            if ( targetElement == null ) {
                  targetElement = root.addElement( "target" );
            }

            targetElement.addAttribute( "mode", "csv" );
            targetElement.addAttribute( "filename", filename );

            return targetElement;
      }

      @Override
      public final void readFrom( Element targetElement ) {

            filename = targetElement.attributeValue( "filename" );
      }
      private String filename;
}
