/*
 * Pairs a name with a byte array, keeping the caller's array rather than a copy.
 */
package ObriLix;

public class NamedData extends AbstractToken {

	private String name = "";
	private byte[] data = new byte[0];

	public NamedData(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public Object clone() {
		return super.clone();
	}

}
