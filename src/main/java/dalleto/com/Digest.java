/*
 * Computes the digest once, in the constructor: update feeds bytes into 64-byte blocks, transform
 * folds each full block into the four state words, then padding and the 64-bit bit count end the
 * message and the state is written out. digest returns that stored array; toHex renders any byte
 * array as lowercase hex.
 */
package dalleto.com;

/**
 * MD5 hash of a byte array, worked out over an Md5Context.
 */
class Digest {
	/**
	 * Per-step constants added in transform, indexed by the step number 0 to 63.
	 */
	private static final int[] SINES = { 0xd76aa478, 0xe8c7b756, 0x242070db,
			0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
			0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122,
			0xfd987193, 0xa679438e, 0x49b40821, 0xf61e2562, 0xc040b340,
			0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681,
			0xe7d3fbc8, 0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed,
			0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a, 0xfffa3942,
			0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9,
			0xf6bb4b60, 0xbebfbc70, 0x289b7ec6, 0xeaa127fa, 0xd4ef3085,
			0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
			0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3,
			0x8f0ccc92, 0xffeff47d, 0x85845dd1, 0x6fa87e4f, 0xfe2ce6e0,
			0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb,
			0xeb86d391 };

	/**
	 * Four rotation amounts per round: step i uses SHIFTS[(i / 16) * 4 + i % 4], e.g. step 21 uses
	 * index 5, which is 9.
	 */
	private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11,
			16, 23, 6, 10, 15, 21 };

	private final byte[] hash;

	public Digest(byte[] data) {
		Md5Context context = new Md5Context();
		update(context, data, data.length);
		long bits = context.bitCount;
		// Padding stops at 56 bytes mod 64, leaving room for the length: with 10 bytes in, 46 are
		// added; with 60, the 128-byte array gives 128 - 8 - 60 = 60, ending in a second block.
		byte[] padding = new byte[((int) (bits >>> 3) & 63) < 56 ? 64 : 128];
		padding[0] = (byte) 0x80;
		update(context, padding, padding.length - 8 - ((int) (bits >>> 3) & 63));
		// The bit count was taken before padding and is appended low byte first.
		byte[] length = new byte[8];
		for (int i = 0; i < 8; i++) {
			length[i] = (byte) (bits >>> (8 * i));
		}
		update(context, length, 8);
		hash = new byte[16];
		for (int i = 0; i < 16; i++) {
			// Each state word gives four bytes, lowest first.
			hash[i] = (byte) (context.state[i / 4] >>> (8 * (i % 4)));
		}
	}

	public final byte[] digest() {
		return hash;
	}

	public static String toHex(byte[] data) {
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// The mask drops sign extension of negative bytes, so byte -1 gives "ff".
			hex.append("0123456789abcdef".charAt((data[i] >> 4) & 15));
			hex.append("0123456789abcdef".charAt(data[i] & 15));
		}
		return hex.toString();
	}

	private static void update(Md5Context context, byte[] data, int length) {
		// index is the fill level of the current block from the bytes counted so far; a full block
		// is transformed and refilling starts at 0.
		int index = (int) (context.bitCount >>> 3) & 63;
		context.bitCount += (long) length << 3;
		for (int i = 0; i < length; i++) {
			context.buffer[index++] = data[i];
			if (index == 64) {
				transform(context);
				index = 0;
			}
		}
	}

	private static void transform(Md5Context context) {
		int[] words = new int[16];
		for (int i = 0; i < 64; i++) {
			// Packs the block little-endian into 16 words.
			words[i / 4] |= (context.buffer[i] & 0xff) << (8 * (i % 4));
		}
		int a = context.state[0];
		int b = context.state[1];
		int c = context.state[2];
		int d = context.state[3];
		for (int i = 0; i < 64; i++) {
			int f;
			int g;
			if (i < 16) {
				f = (b & c) | (~b & d);
				g = i;
			} else if (i < 32) {
				f = (d & b) | (~d & c);
				g = (5 * i + 1) % 16;
			} else if (i < 48) {
				f = b ^ c ^ d;
				g = (3 * i + 5) % 16;
			} else {
				f = c ^ (b | ~d);
				g = (7 * i) % 16;
			}
			int sum = a + f + SINES[i] + words[g];
			int shift = SHIFTS[(i / 16) * 4 + i % 4];
			a = d;
			d = c;
			c = b;
			b = b + ((sum << shift) | (sum >>> (32 - shift)));
		}
		context.state[0] += a;
		context.state[1] += b;
		context.state[2] += c;
		context.state[3] += d;
	}
}
