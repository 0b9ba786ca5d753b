/*
 * Holds two byte arrays and an integer power value as one immutable value. equals and hashCode are
 * overridden because the generated data class versions compare arrays by reference, not by
 * content.
 */
package com.drasarix.tag.igstagconfig.events

data class SetEddyUidEvt(val namespace:ByteArray, val instance:ByteArray, val txPwr: Int){
    /**
     * Compares the array contents, as hashCode hashes them.
     */
    override fun equals(other: Any?): Boolean =
        other is SetEddyUidEvt && namespace.contentEquals(other.namespace) &&
            instance.contentEquals(other.instance) && txPwr == other.txPwr

    /**
     * Folds the three parts with the multiplier 31, so content-equal instances give the same hash.
     */
    override fun hashCode(): Int {
        var result = namespace.contentHashCode()
        result = 31 * result + instance.contentHashCode()
        result = 31 * result + txPwr
        return result
    }
}
