package ObriLix;

import java.beans.Beans;

/**
 * Wraps a parser that loads the supplied data and exposes the parsed values.
 */

public class MimeMessageWrapper implements StoreMarker {

    private ResponseBuffer parser = null;

    private MimeListener listener = null;

    // Constructors.

    /**
     * Class constructor.
     */
    public MimeMessageWrapper() {
        this(null);
    }

    /**
     * Class constructor, attaches listener.
     */
    public MimeMessageWrapper(MimeListener aListener) {

        listener = aListener;
        try {
            parser = new ResponseBuffer(this, this);
            parser.autoClose = true;
            parser.setGuiAvailable(Beans.isGuiAvailable());
            parser.setData("MY".getBytes());
            parser.setUsername("");
            parser.setVersion(0);
        } catch (ObriLixException e) {
            // ignored
        }

        parser.autoClose = false;

    }


    public void setContent(String value) {

        try {
            parser.setOutput(new CertificateStore2(value));
        }
        catch(ObriLixException ex) {
            throw new SslWrapperException(ex);
        }
    }

    public void setContent(byte[] value) throws CloneNotSupportedException {
        try {
            parser.setOutput(new CertificateStore2(value != null ? (byte[])value.clone() : null));
        }
        catch(ObriLixException ex) {
            throw new SslWrapperException(ex);
        }
    }

    public byte[] getContentBytes() {
        return parser.getOutput().getCertBytes();
    }

    public String getContentString() {
        return parser.getOutput().getEncodedKey();
    }

    public String getHeaderValue() {
        return parser.getOutput().getNotBefore();
    }

    public String getBodyString() {
        return parser.getOutput().getNotAfter();
    }

}
