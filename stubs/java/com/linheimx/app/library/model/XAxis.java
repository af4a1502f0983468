// Stand-in for the unserved chart library com.linheimx.app.library (not on Maven Central):
// the bottom axis.
package com.linheimx.app.library.model;

public class XAxis extends Axis {
}
