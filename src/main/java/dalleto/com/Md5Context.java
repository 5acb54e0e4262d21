/*
 * Holds a hash state of four int words, a 64-byte block buffer and a running bit count; the copy
 * constructor copies both arrays into fresh ones.
 */
package dalleto.com;

final class Md5Context
{

    int state[];
    long bitCount;
    byte buffer[];

    public Md5Context()
    {
        buffer = new byte[64];
        bitCount = 0L;
        state = new int[4];
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
    }

    public Md5Context(Md5Context md5context)
    {
        this();
        for(int i = 0; i < buffer.length; i++)
            buffer[i] = md5context.buffer[i];

        for(int j = 0; j < state.length; j++)
            state[j] = md5context.state[j];

        bitCount = md5context.bitCount;
    }
}
