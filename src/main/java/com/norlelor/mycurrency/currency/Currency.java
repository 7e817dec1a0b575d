/*
 * Holds one currency's code, database id and display flags, with value equality over every field
 * except rate, and an ordering for sorted lists: by display order first, then by name ignoring
 * case.
 */
package com.norlelor.mycurrency.currency;

public class Currency implements Comparable<Currency> {

    /**
     * Set to -1 by the code-only constructor, meaning no database row is attached.
     */
    private final long dbId;
    private final String code;
    public String name;
    public boolean isMetal = false;
    public boolean isObsolete = false;
    public boolean isVirtual = false;
    /**
     * The default order of 65536 sorts a currency after those given a smaller order, where
     * unranked entries then sort among themselves by name.
     */
    public int displayOrder = 65536;
    public boolean isFavorite = false;
    public boolean isBaseCurrency = false;
    public double rate;

    public Currency(long dbId, String code) {
        this.dbId = dbId;
        this.code = code;
    }

    public Currency(String code) {
        this(-1L, code);
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Rate is not compared, so two copies differing only in rate are equal; equal objects also
     * give equal hashCode values because the same fields feed both methods.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Currency.class != o.getClass()) return false;

        Currency that = (Currency) o;

        if (this.dbId != that.dbId) return false;
        if (this.isMetal != that.isMetal) return false;
        if (this.isObsolete != that.isObsolete) return false;
        if (this.isVirtual != that.isVirtual) return false;
        if (this.displayOrder != that.displayOrder) return false;
        if (this.isFavorite != that.isFavorite) return false;
        if (this.isBaseCurrency != that.isBaseCurrency) return false;
        if (!this.code.equals(that.code)) return false;
        return this.name.equals(that.name);

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by xoring its high and low halves, then mixes in each
        // field with the usual multiplier 31.
        int result = (int) (this.dbId ^ (this.dbId >>> 32));
        result = 31 * result + this.code.hashCode();
        result = 31 * result + this.name.hashCode();
        result = 31 * result + (this.isMetal ? 1 : 0);
        result = 31 * result + (this.isObsolete ? 1 : 0);
        result = 31 * result + (this.isVirtual ? 1 : 0);
        result = 31 * result + this.displayOrder;
        result = 31 * result + (this.isFavorite ? 1 : 0);
        result = 31 * result + (this.isBaseCurrency ? 1 : 0);
        return result;
    }

    public long getDbId() {
        return this.dbId;
    }

    @Override
    public String toString() {
        return "MyCurrency{"  +
                "dbId=" + this.dbId +
                ", mCode='" + this.code + '\'' +
                ", name='" + this.name + '\'' +
                ", isMetal=" + this.isMetal +
                ", isObsolete=" + this.isObsolete +
                ", isVirtual=" + this.isVirtual +
                ", displayOrder=" + this.displayOrder +
                ", isFavorite=" + this.isFavorite +
                ", isBaseCurrency=" + this.isBaseCurrency +
                '}';
    }

    @Override
    public int compareTo(Currency o) {
        // Example: orders 3 and 10 give -1 without looking at names; with equal orders, "euro" is
        // compared with "Dollar" ignoring case, giving a positive result.
        if (this == o) {
            return 0;
        } else if (this.displayOrder != o.displayOrder) {
            return this.displayOrder < o.displayOrder ? -1 : 1;
        }

        return this.name.compareToIgnoreCase(o.name);
    }
}
