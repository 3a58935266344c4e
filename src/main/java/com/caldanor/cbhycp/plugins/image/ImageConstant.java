/*
 * Names the nine watermark positions (four edges, four corners and the centre) by short codes, and
 * maps a code back to its constant.
 */
package com.caldanor.cbhycp.plugins.image;

public class ImageConstant {
    public enum Location {

        T("T"),

        B("B"),

        L("L"),

        R("R"),

        C("C"),

        LT("LT"),

        LB("LB"),

        RT("RT"),

        RB("RB");

        private Location(String value) {
            this.value = value;
        }

        private String value;


        public String getValue() {
            return this.value;
        }

        /**
         * Linear scan; an unknown or null code returns null.
         */
        public static Location getByValue(String value) {
            for (Location location : Location.values()) {
                if (location.getValue().equals(value)) {
                    return location;
                }
            }
            return null;
        }
    }
}
