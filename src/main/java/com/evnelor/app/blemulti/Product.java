/*
 * Lists the supported product models and derives measurement parameters from an item code.
 * getFrequence and getLines give per-code values, where code 0 depends on the model and unknown
 * codes return 1. The other methods are computed from those two, and getUnitName maps a code to a
 * unit label regardless of model.
 */
package com.evnelor.app.blemulti;

public enum Product {
    SU100A,
    SU100C,
    SU100T;

    public static String getUnitName(byte itemCode) {
        String unit_name = "";
        // Codes outside the listed ones yield an empty string.
        if (itemCode == 0) {
            unit_name = "m/s²";
        } else if (itemCode == 1) {
            unit_name = "mm/s";
        } else if (itemCode == 2) {
            unit_name = "um";
        } else if (itemCode == 3) {
            unit_name = "m/s²";
        } else if (itemCode == -60) {
            unit_name = " ℃";
        }
        return unit_name;
    }

    public float getDalta_Boxing(byte itemCode) {
        // For SU100A with code 0: 1000 / (2.56 × 5000) = 0.078125. For code 1 on any model: 1000 /
        // 2560 = 0.390625.
        return (1000f / (2.56f * getFrequence(itemCode)));
    }

    public float getDalta_Pinpu(byte itemCode) {
        // For SU100A with code 0: 5000 / 800 = 6.25. An unknown code gives 1 / 1 = 1.
        return (getFrequence(itemCode) / getLines(itemCode));
    }

    public float getFrequence(byte itemCode) {
        switch (itemCode) {
            case 0:
                if (this == SU100A) {
                    return 5000f;
                } else if (this == SU100T) {
                    return 1000f;
                }
                // Reached by SU100C, so for code 0 it gets 1 here and in getLines.
                return 1f;
            case 1:
                return 1000f;
            case 2:
                return 1000f;
            case 3:
                return 2000.f;

            default:
                return 1f;
        }
    }

    public float getLines(byte itemCode) {
        switch (itemCode) {
            case 0:
                if (this == SU100A) {
                    return 800f;
                } else if (this == SU100T) {
                    return 400f;
                }
                return 1f;
            case 1:
                return 400f;
            case 2:
                return 400f;
            case 3:
                return 800f;

            default:
                return 1f;
        }
    }

    public float getDownHz() {
        return 10.f;
    }

    public float getUpHz(byte itemCode) {
        return getFrequence(itemCode);
    }
}
