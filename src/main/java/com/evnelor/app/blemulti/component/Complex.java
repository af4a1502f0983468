package com.evnelor.app.blemulti.component;

/**
 * Immutable complex number used by the FFT.
 */
public class Complex {
    private final double re;
    private final double im;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public double re() {
        return re;
    }

    public double im() {
        return im;
    }

    public double abs() {
        return Math.hypot(re, im);
    }
}
