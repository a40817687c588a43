package gov.nih.ncgc.util;

import java.util.Observable;

/**
 * Steps through every binary code of n digits in Gray code order, each code differing from the
 * one before in one digit; observers get each code as an int[n] of 0 and 1.
 */
public class GrayCode extends Observable {
    private final int n;

    protected GrayCode (int n) {
        this.n = n;
    }

    public static GrayCode createBinaryGrayCode (int n) {
        return new GrayCode (n);
    }

    /**
     * Reflected Gray code: code i has digit j = (i >> j ^ i >> j+1) & 1.
     */
    public void generate () {
        long size = 1L << n;
        for (long i = 0; i < size; ++i) {
            int[] code = new int[n];
            long g = i ^ (i >> 1);
            for (int j = 0; j < n; ++j) {
                code[j] = (int)((g >> j) & 1);
            }
            setChanged ();
            notifyObservers (code);
        }
    }
}
