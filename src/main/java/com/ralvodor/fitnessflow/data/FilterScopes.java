/*
 * Defines the body-area and equipment filter scopes as single-bit values that fit together into
 * one integer mask. Each enum converts both ways: from a list of constant names and from a mask,
 * and bitValue gives the bit for building a mask.
 */
package com.ralvodor.fitnessflow.data;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class FilterScopes {

    public static class FilterException extends Exception {
        private static final long serialVersionUID = 1L;

        public FilterException(String message) {
            super(message);
        }
    }

    /**
     * Each constant takes its own bit, from 1 up to 16, so any combination fits in the low five
     * bits.
     */
    public enum BodyScopes {
        AREA_LOWER(1),
        AREA_UPPER(1 << 1),
        AREA_CORE(1 << 2),
        AREA_CARDIO(1 << 3),
        AREA_STRETCH(1 << 4);

        private final int mBitValue;

        private BodyScopes(int bitValue) {
            mBitValue = bitValue;
        }

        public int bitValue() {
            return mBitValue;
        }

        /**
         * Names must match the constant names exactly. An unknown name throws
         * IllegalArgumentException, and a null list or null name throws NullPointerException. An
         * empty list gives an empty set, and repeated names collapse into one.
         */
        public static EnumSet<BodyScopes> getScopesFromNames(List<String> scopeNames)
                throws NullPointerException, IllegalArgumentException {
            EnumSet<BodyScopes> scopeSet = EnumSet.noneOf(BodyScopes.class);
            for (String scopeName : scopeNames) {
                scopeSet.add(BodyScopes.valueOf(scopeName));
            }
            return scopeSet;
        }

        /**
         * Decodes a mask bit by bit; for example, 5 (1 | 4) gives AREA_LOWER and AREA_CORE. Bits
         * outside the five defined values are ignored, so 32 gives an empty set.
         */
        public static Set<BodyScopes> getScopesForValue(int val) {
            EnumSet<BodyScopes> set = EnumSet.noneOf(BodyScopes.class);
            if (val != 0) {
                for (BodyScopes scope : BodyScopes.values()) {
                    if ((scope.mBitValue & val) != 0) {
                        set.add(scope);
                    }
                }
            }
            return set;
        }
    }

    public enum EquipmentScopes {
        EQUIP_BODY(1),
        EQUIP_WEIGHTS(1 << 1);

        private final int mBitValue;

        private EquipmentScopes(int bitValue) {
            mBitValue = bitValue;
        }

        public int bitValue() {
            return mBitValue;
        }

        public static EnumSet<EquipmentScopes> getScopesFromNames(List<String> scopeNames)
                throws NullPointerException, IllegalArgumentException {
            EnumSet<EquipmentScopes> scopeSet = EnumSet.noneOf(EquipmentScopes.class);
            for (String scopeName : scopeNames) {
                scopeSet.add(EquipmentScopes.valueOf(scopeName));
            }
            return scopeSet;
        }

        /**
         * For example, 3 gives both EQUIP_BODY and EQUIP_WEIGHTS, and 0 gives an empty set.
         */
        public static Set<EquipmentScopes> getScopesForValue(int val) {
            EnumSet<EquipmentScopes> set = EnumSet.noneOf(EquipmentScopes.class);
            if (val != 0) {
                for (EquipmentScopes scope : EquipmentScopes.values()) {
                    if ((scope.mBitValue & val) != 0) {
                        set.add(scope);
                    }
                }
            }
            return set;
        }
    }
}
