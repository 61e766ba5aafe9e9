/*
 * Holds one named configuration group: its key/value options, nested process models and secondary
 * models, each kept in a sorted map. writeTo merges the group into a dom4j tree, updating or
 * adding option elements, and then lets every process model and secondary model write itself under
 * the group element.
 */
package com.valsalia.etl;

import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Element;
import org.dom4j.dom.DOMElement;

public final class ConfigGroup {

      public String name;
      public TreeMap<String, ProcessModel> subGroups;
      public TreeMap<String, SecondaryModel> entries;
      public TreeMap<String, String> options;

      public ConfigGroup( String _name ) {
            this.name = _name;
            options = new TreeMap<>();
            subGroups = new TreeMap();
            entries = new TreeMap();
      }

      @Override
      public final String toString() {
            return name;
      }

      /**
       * Only an "active" option equal to "1" counts; a missing option or a value such as "true"
       * gives false.
       */
      public final boolean isActive() {
            if ( options.get( "active" ) == null ) {
                  return false;
            }
            return options.get( "active" ).equalsIgnoreCase( "1" );
      }

      public final Element writeTo( Element root ) {

            // first: general settings
            Element groupElement = (Element) root.selectSingleNode( "group[@id='" + this.name + "']" );
            // Reuses the group element whose id matches this name, so writing twice updates one
            // element instead of adding a second.
            if ( groupElement == null ) {
                  groupElement = root.addElement( "group" );
            }
            groupElement.addAttribute( "id", this.name );

            // general settings (common for all)
            for ( Map.Entry<String, String> subSetting : this.options.entrySet() ) {
                  // check if child element exists
                  Element setting = (Element) groupElement.selectSingleNode( "option[@id='" + subSetting.getKey() + "']" );
                  // Options already in the XML but absent from the map are left as they are; only
                  // keys present here are added or overwritten.
                  if ( setting == null ) {
                        // create a new one if it doesn't
                        setting = new DOMElement( "option" );
                        setting.addAttribute( "id", subSetting.getKey() );
                        setting.addAttribute( "value", subSetting.getValue() );
                        groupElement.add( setting );
                  } else {
                        // or update value of existing one
                        setting.setAttributeValue( "value", subSetting.getValue() );
                  }
            }

            // write all nested processes
            for ( ProcessModel q : this.subGroups.values() ) {
                  // Process models are written before secondary models, each set in its map's
                  // sorted key order.
                  q.writeTo( groupElement );
            }
            // write all secondary models
            for ( SecondaryModel s : this.entries.values() ) {
                  s.writeTo( groupElement );
            }

            return groupElement;
      }
}
