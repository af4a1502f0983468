/*
 * STAND-IN for the unserved library svgandroid (com.larvalabs.svgandroid): only SVGParser.parsePath,
 * which the Assist SDK uses to turn the "d" attribute of an agent's annotation into a Path.
 * Commands M L H V C S Q T A Z, absolute and relative; stops at the first bad token.
 */
package com.larvalabs.svgandroid;

import android.graphics.Path;

public class SVGParser {

    private SVGParser() {
    }

    /** SVG path data to a Path; null or blank gives an empty Path. */
    public static Path parsePath(String pathData) {
        Path path = new Path();
        if (pathData != null) {
            new PathReader(pathData, path).read();
        }
        return path;
    }

    private static final class PathReader {
        private final String s;
        private final Path path;
        private int pos;
        private float x, y, startX, startY, ctrlX, ctrlY;
        private char prevCmd;

        PathReader(String s, Path path) {
            this.s = s;
            this.path = path;
        }

        void read() {
            char cmd = 0;
            while (true) {
                skipSeparators();
                if (pos >= s.length()) {
                    return;
                }
                char c = s.charAt(pos);
                if (Character.isLetter(c)) {
                    cmd = c;
                    pos++;
                } else if (cmd == 0 || cmd == 'z' || cmd == 'Z') {
                    return;
                } else if (cmd == 'M') {
                    cmd = 'L';
                } else if (cmd == 'm') {
                    cmd = 'l';
                }
                try {
                    command(cmd);
                } catch (NumberFormatException e) {
                    return;
                }
                prevCmd = Character.toUpperCase(cmd);
            }
        }

        private void command(char cmd) {
            boolean rel = Character.isLowerCase(cmd);
            float ox = rel ? x : 0, oy = rel ? y : 0;
            switch (Character.toUpperCase(cmd)) {
                case 'M':
                    x = ox + number();
                    y = oy + number();
                    path.moveTo(x, y);
                    startX = x;
                    startY = y;
                    break;
                case 'L':
                    x = ox + number();
                    y = oy + number();
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + number();
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + number();
                    path.lineTo(x, y);
                    break;
                case 'C': {
                    float x1 = ox + number(), y1 = oy + number();
                    float x2 = ox + number(), y2 = oy + number();
                    float ex = ox + number(), ey = oy + number();
                    cubic(x1, y1, x2, y2, ex, ey);
                    break;
                }
                case 'S': {
                    float x1 = prevCmd == 'C' || prevCmd == 'S' ? 2 * x - ctrlX : x;
                    float y1 = prevCmd == 'C' || prevCmd == 'S' ? 2 * y - ctrlY : y;
                    float x2 = ox + number(), y2 = oy + number();
                    float ex = ox + number(), ey = oy + number();
                    cubic(x1, y1, x2, y2, ex, ey);
                    break;
                }
                case 'Q': {
                    float x1 = ox + number(), y1 = oy + number();
                    float ex = ox + number(), ey = oy + number();
                    quad(x1, y1, ex, ey);
                    break;
                }
                case 'T': {
                    float x1 = prevCmd == 'Q' || prevCmd == 'T' ? 2 * x - ctrlX : x;
                    float y1 = prevCmd == 'Q' || prevCmd == 'T' ? 2 * y - ctrlY : y;
                    float ex = ox + number(), ey = oy + number();
                    quad(x1, y1, ex, ey);
                    break;
                }
                case 'A': {
                    float rx = Math.abs(number()), ry = Math.abs(number()), angle = number();
                    boolean large = flag(), sweep = flag();
                    float ex = ox + number(), ey = oy + number();
                    arc(rx, ry, angle, large, sweep, ex, ey);
                    break;
                }
                case 'Z':
                    path.close();
                    x = startX;
                    y = startY;
                    break;
                default:
                    throw new NumberFormatException("unknown command " + cmd);
            }
        }

        private void cubic(float x1, float y1, float x2, float y2, float ex, float ey) {
            path.cubicTo(x1, y1, x2, y2, ex, ey);
            ctrlX = x2;
            ctrlY = y2;
            x = ex;
            y = ey;
        }

        private void quad(float x1, float y1, float ex, float ey) {
            path.quadTo(x1, y1, ex, ey);
            ctrlX = x1;
            ctrlY = y1;
            x = ex;
            y = ey;
        }

        /** Endpoint arc (SVG implementation notes F.6) as cubic Béziers of at most 90 degrees each. */
        private void arc(float rx, float ry, float angleDeg, boolean large, boolean sweep, float ex, float ey) {
            if (rx == 0 || ry == 0) {
                path.lineTo(ex, ey);
                x = ex;
                y = ey;
                return;
            }
            double phi = Math.toRadians(angleDeg), cos = Math.cos(phi), sin = Math.sin(phi);
            double dx = (x - ex) / 2.0, dy = (y - ey) / 2.0;
            double x1p = cos * dx + sin * dy, y1p = -sin * dx + cos * dy;
            double lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
            double rxd = rx, ryd = ry;
            if (lambda > 1) {
                rxd *= Math.sqrt(lambda);
                ryd *= Math.sqrt(lambda);
            }
            double num = rxd * rxd * ryd * ryd - rxd * rxd * y1p * y1p - ryd * ryd * x1p * x1p;
            double den = rxd * rxd * y1p * y1p + ryd * ryd * x1p * x1p;
            double coef = Math.sqrt(Math.max(0, num / den)) * (large == sweep ? -1 : 1);
            double cxp = coef * rxd * y1p / ryd, cyp = -coef * ryd * x1p / rxd;
            double cx = cos * cxp - sin * cyp + (x + ex) / 2.0, cy = sin * cxp + cos * cyp + (y + ey) / 2.0;
            double theta = Math.atan2((y1p - cyp) / ryd, (x1p - cxp) / rxd);
            double delta = Math.atan2((-y1p - cyp) / ryd, (-x1p - cxp) / rxd) - theta;
            if (sweep && delta < 0) {
                delta += 2 * Math.PI;
            } else if (!sweep && delta > 0) {
                delta -= 2 * Math.PI;
            }
            int segments = (int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-9);
            double step = delta / Math.max(1, segments);
            double k = 4.0 / 3.0 * Math.tan(step / 4);
            for (int i = 0; i < segments; i++) {
                double a1 = theta + i * step, a2 = a1 + step;
                double c1 = Math.cos(a1), s1 = Math.sin(a1), c2 = Math.cos(a2), s2 = Math.sin(a2);
                double p1x = c1 - k * s1, p1y = s1 + k * c1, p2x = c2 + k * s2, p2y = s2 - k * c2;
                path.cubicTo(
                        (float) (cx + rxd * cos * p1x - ryd * sin * p1y), (float) (cy + rxd * sin * p1x + ryd * cos * p1y),
                        (float) (cx + rxd * cos * p2x - ryd * sin * p2y), (float) (cy + rxd * sin * p2x + ryd * cos * p2y),
                        (float) (cx + rxd * cos * c2 - ryd * sin * s2), (float) (cy + rxd * sin * c2 + ryd * cos * s2));
            }
            x = ex;
            y = ey;
        }

        private void skipSeparators() {
            while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ',')) {
                pos++;
            }
        }

        private boolean flag() {
            skipSeparators();
            if (pos < s.length() && (s.charAt(pos) == '0' || s.charAt(pos) == '1')) {
                return s.charAt(pos++) == '1';
            }
            throw new NumberFormatException("flag expected at " + pos);
        }

        /** Reads one number: sign, digits, one decimal point, exponent; "-5.5.5" reads as -5.5 then .5. */
        private float number() {
            skipSeparators();
            int start = pos;
            if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
                pos++;
            }
            boolean dot = false, digits = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c >= '0' && c <= '9') {
                    digits = true;
                } else if (c == '.' && !dot) {
                    dot = true;
                } else {
                    break;
                }
                pos++;
            }
            if (digits && pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                int mark = pos++;
                if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
                    pos++;
                }
                int expStart = pos;
                while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                    pos++;
                }
                if (pos == expStart) {
                    pos = mark;
                }
            }
            if (!digits) {
                pos = start;
                throw new NumberFormatException("number expected at " + start);
            }
            return Float.parseFloat(s.substring(start, pos));
        }
    }
}
