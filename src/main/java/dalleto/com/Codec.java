package dalleto.com;

/**
 * The MD5 hash under the names the activation screen uses.
 */
final class Codec extends Digest {
	public Codec(byte[] data) {
		super(data);
	}

	public final byte[] bytes() {
		return digest();
	}

	public static String text(byte[] data) {
		return toHex(data);
	}
}
