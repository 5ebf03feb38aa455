/*
 * Asks the anchor whether its stream may be pushed again.
 */
package com.rd.recorder;

public interface IAnchor {

    boolean canRepush();
}
