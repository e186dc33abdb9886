package com.jalvatia.hound.monitor;

public class XxteaBase64Decoder {
	private final static long DELTA = 0x9E3779B9L;
	/*!
	 * The length of decrypted buffer is about 3/4 length of encrypted D,
	 * often has a one or two '\0' at the tail of the string after decoded
	 */
	
	// default key, used when decrypt() is called without one
	private long xxteakey[] = {0L, 0L, 0L, 0L};

	private String BASE64_MAP = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	
	private long mx(long y, long z, long sum, int p, long[] key, int e)
	{
		return (((z >> 5) ^ (y << 2)) + ((y >> 3) ^ (z << 4))) ^
				((sum ^ y) + (key[(p & 3) ^ e] ^ z));
	}
	
	private long toInt32(byte[] buf, int pos)
	{
		long data;
		data = buf[0 + 4 * pos] & 0xff;
		data |= (buf[1 + 4 * pos] & 0xff) << 8;
		data |= (buf[2 + 4 * pos] & 0xff) << 16;
		data |= (long) (buf[3 + 4 * pos] & 0xff) << 24;
		return data;
	}
	
	private void fromInt32(byte[] buf, long data, int pos)
	{
		buf[0 + 4 * pos] = (byte)data;
		buf[1 + 4 * pos] = (byte)(data >> 8 & 0xff);
		buf[2 + 4 * pos] = (byte)(data >> 16 & 0xff);
		buf[3 + 4 * pos] = (byte)(data >> 24);
	}
	
	private void xxtea(byte[] data, int len, long[] key)
	{
		long y, z, sum;
		int p, e;
		int rounds, n;
		
		long[] v = new long[Math.abs(len)];
		long max4bytes = 0xFFFFFFFFL;
		long max4byteadd1 = 1L + max4bytes;
		for (int i = 0; i < v.length; i++) {
			v[i] = toInt32(data, i) & max4bytes;
		}
		
		if (len > 1) {
			rounds = 6 + 52 / len;
			sum = 0;
			z = v[len - 1];
			do {
				sum += DELTA;
				e = (int) (sum >> 2) & 3;
				for (p = 0; p < len - 1; p++) {
					y = v[p + 1];
					v[p] = v[p] + mx(y, z, sum, p, key, e);
					z = v[p];
				}
				y = v[0];
				z = v[len - 1] = v[len - 1] + mx(y, z, sum, p, key, e);
			} while (--rounds != 0);
		} else if (len < -1) {
			n = -len;
			rounds = 6 + 52 / n;
			sum = (rounds * DELTA) & max4bytes;
			y = v[0];
			do {
				e = (int) (sum >> 2) & 3;
				for (p = n - 1; p > 0; p--) {
					// keep the values in the unsigned 32-bit range
					z = v[p - 1] < 0 ? v[p - 1] & max4bytes : v[p - 1];

                    long mx1 = mx(y, z, sum, p, key, e);
                    if(mx1 < 0) mx1 &= max4bytes;
					y = v[p] - mx1;
					// Make the result positive.
					if(y < 0) y &= max4bytes;
					v[p] = y;
				}
                z = v[n - 1];

                long mx1 = mx(y, z, sum, p, key, e);
                if(mx1 < 0) mx1 &= max4bytes;

				v[0] -= mx1;
				if(v[0] < 0) v[0] &= max4bytes;
				y = v[0];

				sum -= DELTA;
				if(sum < 0) sum += max4byteadd1;
			} while (--rounds != 0);
		}
		for (int i = 0; i < v.length; i++) {
			fromInt32(data, v[i], i);
		}
	}


	private boolean xxtea_decrypt_bytes(byte[] data, byte[] buf, int data_len, long[] key)
	{
		int buf_len;
		boolean success = false;
		
		// length must be a multiple of 4
		if (data_len % 4 != 0) {
			return success;
		}
		if (data == null || buf == null || data_len <= 0) {
			return success;
		}
		
		buf_len = data_len / 4;
		System.arraycopy(data, 0, buf, 0, data_len);
		if(key == null)
		{
			// work on a copy of the default key
			key = new long[xxteakey.length];
			for(int i=0; i<xxteakey.length; i++)
				key[i] = xxteakey[i];
		}
		xxtea(buf, -buf_len, key);
		success = true;
		return success;
	}

	private byte findBase64Map(byte c) {
		int pos = BASE64_MAP.indexOf(c);
		if (pos != -1) {
			return (byte)pos;
		}
		return 0; // if not found
	}

	private boolean isBase64CodeChar(byte c) {
		// if code, not 0x00, decrypt until 0x00 appears
		if (c == 0) return false; 
		return BASE64_MAP.indexOf(c) != -1;
	}

	private int base64Decode(byte[] decryptedD, byte[] encryptedD, int len)
	{
		byte v1 = 0, v2 = 0, v3 = 0, v4 = 0;
		byte[] in = encryptedD;
		byte[] out = decryptedD;
		int in_pos = 0, out_pos = 0;
		// an empty input leaves an empty, zero-terminated output
		decryptedD[0] = 0;
		if (encryptedD[0] == 0) return 0;
		do { // decode
			v1 = findBase64Map(in[in_pos++]); // v1 = a ... in_pos is b
			v2 = findBase64Map(in[in_pos++]); // v2 = b ... in_pos is c
			v3 = findBase64Map(in[in_pos++]); // v3 = c ... in_pos is d
			v4 = findBase64Map(in[in_pos++]); // v4 = d ... in_pos is next

			out[out_pos++] = (byte)((v1 << 2) | (v2 >> 4)); // ab, * + 3
			out[out_pos++] = (byte)((v2 << 4) | (v3 >> 2)); // bc, * + 3
			out[out_pos++] = (byte)((v3 << 6) | v4); // cd, * + 3

			if (!isBase64CodeChar(in[in_pos - 3])) {
				out_pos -= 2;
				break;
			}

			if (!isBase64CodeChar(in[in_pos - 2])) {
				out_pos -= 2; // '**=' or '**==' padding
				break;
			}

			if (!isBase64CodeChar(in[in_pos - 1])) {
				out_pos -= 1; // '***=' padding
				break;
			}
			// base64 data may contain '\r\n'
			while(in_pos < in.length
					&& in[in_pos] != 0
					&& (in[in_pos] == 0x0d || in[in_pos] == 0x0a)) in_pos++;
		} while ((len -= 4) != 0);
		return out_pos;
	}

	private int decodeBase64(byte[] e, byte[] d)
	{
		int e_len = 0;
		// decode base64
		if (d != null && e != null && e.length > 0)
		{
			return base64Decode(d, e, e.length);
		}
		if(e != null)
		{
			// 4 bytes convert to 3 chars
			e_len = e.length;
			if(e_len != 0)
			{
				e_len = (e_len / 4) + (e_len % 4 != 0 ? 1 : 0);
				e_len *= 3;
			}
		}
		return e_len;
	}

	public String decrypt(byte[] e, long[] key) {
		int len = decodeBase64(e, null);
		byte[] b64_e = new byte[len + 4];
		for (int i = 0; i < b64_e.length; i++) {
			b64_e[i] = 0;
		}
		byte[] b64_d = new byte[len + 4];
		for (int i = 0; i < b64_d.length; i++) {
			b64_d[i] = 0;
		}
		
		len = decodeBase64(e, b64_e);

		boolean success = false;
		if (len != 0) {
			success = xxtea_decrypt_bytes(b64_e, b64_d, len, key);
			// decrypted bytes stored in b64_d
		}

		if (success) {
			int i = 0;
			while (i < b64_d.length && b64_d[i] != 0)
				i++;
			return new String(b64_d, 0, i);
		}
		return null; 

	}
}
