package com.welrotec.pcb.democenter.handler;

import com.cylevan.core.syncml.handler.CryptoHandler;

/**
 * The Class AndroidCryptoHandler implements the functionality needed for the CryptoHandler interface.<br>
 * This class provides encoding and decoding with base64 format.
 */
public class AndroidCryptoHandler implements CryptoHandler
{

	

	
	/** The base64 alphabet. */
	private static char[] map1 = new char[64];

	/**
	 * Fills the standard base64 alphabet in index order: 'A'-'Z' 0-25, 'a'-'z' 26-51, '0'-'9'
	 * 52-61, '+' 62, '/' 63.
	 */
	static
	{
		int i = 0;
		for (char c = 'A'; c <= 'Z'; c++)
		{
			map1[i++] = c;
		}
		for (char c = 'a'; c <= 'z'; c++)
		{
			map1[i++] = c;
		}
		for (char c = '0'; c <= '9'; c++)
		{
			map1[i++] = c;
		}
		map1[i++] = '+';
		map1[i++] = '/';
	}

	/**
	 * byteArray to base64 String,
	 * 
	 * @param b the b
	 * @param offset the offset
	 * @param length the length
	 * 
	 * @return the string representation of the resulting base64 encoded bytes
	 */
	@Override
	public String base64encode(byte b[], int offset, int length)
	{
		// offset and length are not used; the whole array is encoded.
		return new String(base64Encode(b));
	}

	/**
	 * Decode base64 String to byteArray.
	 * 
	 * @param source the source
	 * 
	 * @return the resulting bytes from the decoded base64 String
	 */
	@Override
	public byte[] base64decode(String source)
	{
		int tempsize = 0;
		int buffersize = 0;
		char[] buffer = new char[4];
		byte[] retval = null;
		// A null or empty source returns null, not an empty array.
		if (source != null && source.length() != 0)
		{
			buffersize = source.length();
			// Sized to the character count, which is always enough because four characters yield
			// at most three bytes.
			byte[] buff = new byte[buffersize];
			int counter = 0;
			int counter2 = 0;
			int current;
			while (true)
			{
				if (counter >= buffersize)
				{
					break;
				}
				tempsize = 0;
				while ((counter < buffersize) && (tempsize < 4))
				{
					current = source.charAt(counter++);
					// Characters outside the alphabet, such as line breaks, are skipped and do not
					// count toward the group of four.
					if (decode(current) != -2)
					{
						buffer[tempsize] = (char) current;
						tempsize++;
					}
					if (tempsize != 4)
					{
						continue;
					}
					tempsize = 0;
					// Packs four 6-bit values into 24 bits, e.g. "TWFu" gives 19, 22, 5, 46, which
					// is 0x4D616E, the bytes 'M', 'a', 'n'.
					current = (decode(buffer[0]) << 18) + (decode(buffer[1]) << 12)
							+ (decode(buffer[2]) << 6) + (decode(buffer[3]));
					buff[counter2] = (byte) ((current >> 16) & 0xFF);
					counter2++;
					// '=' in the third position leaves one byte for the group, in the fourth two.
					// The break only leaves the inner loop, so the outer loop goes on reading any
					// remaining characters.
					if (buffer[2] == '=')
					{
						break;
					}
					buff[counter2] = (byte) ((current >> 8) & 0xFF);
					counter2++;
					if (buffer[3] == '=')
					{
						break;
					}
					buff[counter2] = (byte) ((current) & 0xFF);
					counter2++;
				}
			}
			retval = new byte[counter2];
			System.arraycopy(buff, 0, retval, 0, counter2);
		}
		return retval;
	}

	/**
	 * Decode a single base64 character.
	 * 
	 * @param s the character
	 * 
	 * @return its 6-bit value, 0 for padding, or -2 for characters outside the alphabet
	 */
	public static int decode(int s)
	{
		int result;
		if ((s >= 'A') && (s <= 'Z'))
		{
			result = s - 'A';
		}
		else
		{
			if ((s >= 'a') && (s <= 'z'))
			{
				result = s + 26 - 'a';
			}
			else
			{
				if ((s >= '0') && (s <= '9'))
				{
					result = s + 52 - '0';
				}
				else
				{
					if (s == '+')
					{
						result = 62;
					}
					else
					{
						if (s == '/')
						{
							result = 63;
						}
						else
						{
							if (s == '=')
							{
								// Padding decodes as 0 so a padded group can still be packed into
								// 24 bits.
								result = 0;
							}
							else
							{
								result = -2;
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Base64 encode.
	 * 
	 * @param in the in
	 * @return the char[]
	 */
	public char[] base64encode(byte in[])
	{
		return base64Encode(in);
	}

	/**
	 * Base64 encode.
	 * 
	 * @param in the in
	 * @return the char[]
	 */
	private static char[] base64Encode(byte in[])
	{
		// A null array throws NullPointerException here.
		int iLen = in.length;
		// For 5 input bytes: oDataLen = 22 / 3 = 7 and oLen = 8, so the last group ends with one
		// '='.
		int oDataLen = (iLen * 4 + 2) / 3; // output length without padding
		int oLen = ((iLen + 2) / 3) * 4; // output length including padding
		char out[] = new char[oLen];
		int ip = 0;
		int op = 0;
		while (ip < iLen)
		{
			int i0 = in[ip++] & 0xff;
			// Missing trailing bytes are taken as 0; the output positions they would fill become
			// '=' through the oDataLen check.
			int i1 = ip < iLen ? in[ip++] & 0xff : 0;
			int i2 = ip < iLen ? in[ip++] & 0xff : 0;
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3F;
			out[op++] = map1[o0];
			out[op++] = map1[o1];
			out[op] = op < oDataLen ? map1[o2] : '=';
			op++;
			out[op] = op < oDataLen ? map1[o3] : '=';
			op++;
		}
		return out;
	}

	/**
	 * MD5 is not supported by this handler.
	 * 
	 * @return always null
	 */
	@Override
	public byte[] md5encode(String input) {
		return null;
	}
	
}
