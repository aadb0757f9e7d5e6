/*
 * Base class for both address kinds. It stores the two address bytes, writes them out high then
 * low, and defines equality, hashing and ordering over them.
 */
package knx.protocol;

public abstract class KnxAddress implements Comparable<KnxAddress> {

    final short high;
    final short low;

    KnxAddress(short high, short low) {
        this.high = high;
        this.low = low;
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new KnxException("Not an integer", e);
        }
    }

    @Override
    public int compareTo(KnxAddress o) {
        // Any group address sorts after any individual address. Within one kind, high is compared
        // first and low only breaks a tie; short differences cannot overflow an int.
        if (this instanceof GroupAddress && o instanceof IndividualAddress)
            return 1;
        else if (this instanceof IndividualAddress && o instanceof GroupAddress)
            return -1;
        else {
            int d = this.high - o.high;
            if (d != 0)
                return d;
            return this.low - o.low;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        // Comparing runtime classes keeps a group address and an individual address with the same
        // bytes unequal.
        if (o == null || getClass() != o.getClass())
            return false;
        KnxAddress address = (KnxAddress) o;
        return (high == address.high && low == address.low);
    }

    public void writeTo(PacketWriter w) {
        w.writeByte(this.high);
        w.writeByte(this.low);
    }

    @Override
    public int hashCode() {
        // Uses only high and low, the same fields equals compares, so equal addresses get equal
        // hashes.
        int result = low;
        result = 17 * result + high;
        return result;
    }
}
