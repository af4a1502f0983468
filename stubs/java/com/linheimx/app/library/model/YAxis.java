// Stand-in for the unserved chart library com.linheimx.app.library (not on Maven Central):
// the left axis.
package com.linheimx.app.library.model;

public class YAxis extends Axis {
}
