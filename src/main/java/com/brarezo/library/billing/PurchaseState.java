package com.brarezo.library.billing;

public enum PurchaseState {
    PURCHASED,      // enum value=0
    CANCELED,       // enum value=1
    REFUNDED;       // enum value=2

    // Converts from an ordinal value to the PurchaseState
    public static PurchaseState valueOf(int index) {
        PurchaseState[] values = values();
        // Any index outside 0 to 2, negative included, maps to CANCELED instead of throwing.
        return (index >= 0 && index < values.length) ? values[index] : CANCELED;
    }
}
