/*
 * Module built from an agent and 0, with mod then set to MOD_SPI.
 */
package com.calrarex.zio;

public class SPI extends Module {

    public SPI(Agent agent) {
        super(agent, 0);
        mod = Module.MOD_SPI;
    }
}
