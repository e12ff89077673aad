/*
 * Holds two public, non-final static timing values that any code can reassign.
 */
package com.lorvirex.analytics.config;

public class Constant{

    public static int BACK_GROUND_TIME = 300;

    /**
     * The product is 300000.
     */
    public static int SESSION_TIME = 1000 * 60 * 5;

}
