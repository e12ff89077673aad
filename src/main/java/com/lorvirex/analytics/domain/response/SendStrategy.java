package com.lorvirex.analytics.domain.response;

/**
 * How batches are sent: p is the send policy (1 = periodic timer), d the delay in seconds (the
 * server must keep it above 0: nothing here checks it, and a 0 would tick without pause) and c
 * the crash switch (1 = a crash saves the batch).
 */
public class SendStrategy {
    int p = 1;
    int d = 30;
    int c = 1;

    public int getP() {
        return p;
    }

    public int getD() {
        return d;
    }

    public int getC() {
        return c;
    }
}
