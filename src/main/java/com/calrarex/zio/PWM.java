/*
 * Module built from an agent and 0, with mod then set to MOD_PWM.
 */
package com.calrarex.zio;

public class PWM extends Module {

    public PWM(Agent agent) {
        super(agent, 0);
        mod = Module.MOD_PWM;
    }
}
