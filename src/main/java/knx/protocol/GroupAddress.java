/*
 * Holds a group address in two bytes, split either as main/middle/sub or as main/sub, and
 * remembers which split it was built with. Instances come from parse on text, from read on two
 * packet bytes, or from the public constructors, which pack the parts into high and low. The
 * getters unpack those bits, and toString picks the split from threeLevel.
 */
package knx.protocol;

public final class GroupAddress extends KnxAddress {

    /**
     * This flag is not stored in the two bytes. It only chooses how the bits are split and
     * printed, and compareTo sorts two-level addresses before three-level ones.
     */
    private final boolean threeLevel;

    private GroupAddress(short high, short low, boolean threeLevel) {
        super(high, low);
        this.threeLevel = threeLevel;
    }

    /**
     * One slash gives the two-level form and two slashes give the three-level form. Text without a
     * slash throws with the text itself as the message. Any extra slash stays in the last part, so
     * parseInt throws.
     */
    public static GroupAddress parse(String s) {
        int p1 = s.indexOf('/');
        if (p1 == -1) {
            throw new KnxException(s);
        } else {
            int a1 = parseInt(s.substring(0, p1));
            p1++;
            int p2 = s.indexOf('/', p1);
            if (p2 == -1) {
                int a2 = parseInt(s.substring(p1));
                return new GroupAddress(a1, a2);
            } else {
                int a2 = parseInt(s.substring(p1, p2));
                p2++;
                int a3 = parseInt(s.substring(p2));
                return new GroupAddress(a1, a2, a3);
            }
        }
    }

    /**
     * The caller supplies the form, because the two bytes do not record it.
     */
    public static GroupAddress read(PacketReader reader, boolean threeLevel) {
        short high = (short) reader.readByte();
        short low = (short) reader.readByte();
        return new GroupAddress(high, low, threeLevel);
    }

    @Override
    public int compareTo(KnxAddress o) {
        if (!(o instanceof GroupAddress)) {
            return super.compareTo(o);
        } else {
            GroupAddress p = (GroupAddress) o;
            if (this.threeLevel && !p.threeLevel) {
                return 1;
            } else if (!this.threeLevel && p.threeLevel) {
                return -1;
            } else {
                short v1, v2;
                if (getMain() != p.getMain()) {
                    v1 = getMain();
                    v2 = p.getMain();
                } else if (this.threeLevel && getMiddle() != p.getMiddle()) {
                    v1 = getMiddle();
                    v2 = p.getMiddle();
                } else if (this.threeLevel) {
                    v1 = getSubId();
                    v2 = p.getSubId();
                } else {
                    v1 = getSub();
                    v2 = p.getSub();
                }
                return v1 - v2;
            }
        }
    }

    public short getMain() {
        return (short) (high >>> 3);
    }

    public short getMiddle() {
        return (short) (high & 0x07);
    }

    /**
     * Joins the low three bits of high with low to form the 11-bit two-level sub. For example,
     * high 10 and low 3 give (2<<8)|3 = 515.
     */
    short getSub() {
        return (short) (((high & 0x07) << 8) | (low));
    }

    public short getSubId() {
        return low;
    }

    @Override
    public String toString() {
        return threeLevel ? getMain() + "/" + getMiddle() + "/" + getSubId() : getMain() + "/" + getSub();
    }

    /**
     * Puts main in bits 7..3 of high and sub11's top three bits below it. For example, main 1 and
     * sub11 515 give high (1<<3)|2 = 10 and low 3. The range checks follow super because that call
     * must come first, and a bad part still throws.
     */
    public GroupAddress(int main, int sub11) {
        super((short) ((main << 3) | (sub11 >>> 8)), (short) (sub11 & 0xFF));
        this.threeLevel = false;
        if (main < 0 || main > 0x1F)
            throw new KnxException("main");
        if (sub11 < 0 || sub11 > 0x7FF)
            throw new KnxException("sub11");
    }

    /**
     * Main 1, middle 2 and sub8 3 pack to high 10 and low 3, the same bytes as two-level 1/515.
     */
    public GroupAddress(int main, int middle, int sub8) {
        super((short) ((main << 3) | middle), (short) sub8);
        this.threeLevel = true;
        if (main < 0 || main > 0x1F)
            throw new KnxException("main");
        if (middle < 0 || middle > 0x7)
            throw new KnxException("middle");
        if (sub8 < 0 || sub8 > 0xFF)
            throw new KnxException("sub8");
    }
}
