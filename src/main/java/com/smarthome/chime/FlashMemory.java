/*
 * One flash part read from XML, matched by name in Device.getSize.
 */
package com.smarthome.chime;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name="flash")
public class FlashMemory {
   @Attribute
   String name;
   @Attribute
   long size;
   @Attribute
   long sectorsize;
}
