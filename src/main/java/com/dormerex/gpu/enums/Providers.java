/*
 * Maps each provider constant to a code string such as PROV_01. getEnum scans values() for an
 * exact, case-sensitive code match and returns null when nothing matches, including for null
 * input.
 */
package com.dormerex.gpu.enums;

public enum Providers {

    HYPERSTACK("PROV_01"),
    LEADERGPU("PROV_02"),
    CIVO("PROV_03"),
    LATITUDE("PROV_04"),
    DENVRDATA("PROV_05");

    public final String name;

    Providers(String s) {
        name = s;
    }

    public static Providers getEnum(String value) {
        for (Providers p : values())
            if (p.name.equals(value))
                return p;
        return null;
    }
}
