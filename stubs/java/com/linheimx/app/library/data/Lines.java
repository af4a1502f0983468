// Stand-in for the unserved chart library com.linheimx.app.library (not on Maven Central):
// the lines a chart draws.
package com.linheimx.app.library.data;

import java.util.ArrayList;
import java.util.List;

public class Lines {

    private final List<Line> lines = new ArrayList<>();

    public void addLine(Line line) {
        lines.add(line);
    }

    public List<Line> getLines() {
        return lines;
    }
}
