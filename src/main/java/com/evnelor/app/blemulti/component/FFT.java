package com.evnelor.app.blemulti.component;

/**
 * Radix-2 FFT (the length must be a power of 2). Both methods return a new array and leave their
 * argument unchanged.
 */
public class FFT {

    public static Complex[] fft(Complex[] x) {
        int n = x.length;
        if (Integer.bitCount(n) != 1) {
            throw new IllegalArgumentException("n is not a power of 2: " + n);
        }
        double[] re = new double[n];
        double[] im = new double[n];
        int bits = Integer.numberOfTrailingZeros(n);
        for (int i = 0; i < n; i++) {
            int j = bits == 0 ? 0 : Integer.reverse(i) >>> (32 - bits);
            re[j] = x[i].re();
            im[j] = x[i].im();
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(ang * k), wi = Math.sin(ang * k);
                    int a = i + k, b = i + k + len / 2;
                    double tr = re[b] * wr - im[b] * wi;
                    double ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
        Complex[] y = new Complex[n];
        for (int i = 0; i < n; i++) {
            y[i] = new Complex(re[i], im[i]);
        }
        return y;
    }

    /** conj(fft(conj(x))) / n */
    public static Complex[] ifft(Complex[] x) {
        int n = x.length;
        Complex[] c = new Complex[n];
        for (int i = 0; i < n; i++) {
            c[i] = new Complex(x[i].re(), -x[i].im());
        }
        Complex[] y = fft(c);
        for (int i = 0; i < n; i++) {
            y[i] = new Complex(y[i].re() / n, -y[i].im() / n);
        }
        return y;
    }
}
