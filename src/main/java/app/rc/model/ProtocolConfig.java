/*
 * Holds one mutable setting, offset, which starts at 98.
 */
package app.rc.model;

public class ProtocolConfig {

    public int offset = 98;
}
