package ObriLix;

/**
 * OCTET STRING (tag 0x04); the bytes are kept in value.
 */
class OctetStringItem extends OctetStringValue {
    public OctetStringItem() {
        tag = 0x04;
    }
}
