package unnamed;

import java.io.ByteArrayOutputStream;

public class QuotedPrintableDecoder
{

	private static byte ESCAPE_BYTE = '=';

	/**
	 * Decodes a byte array from QuotedPrintable format.
	 * <p>
	 * 将一个使用QP编码的字节数组转换为使用原始编码的字节数组
	 * </p>
	 *
	 * @param encoded
	 *            encoded byte array.
	 *
	 * @return a newly allocated byte array containing the decoded bytes.
	 */
	public static final byte[] decode(final byte[] encoded)
	{
		if (encoded == null)
		{
			return null;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < encoded.length; ++i)
		{
			final byte b = encoded[i];
			if (b == ESCAPE_BYTE)
			{
				int shift = 1;
				try
				{
					// encoded[i + 2] is read only after "\r" matches, so input ending in "=\r"
					// goes out of bounds and yields null.
					if ('\r' == (char) encoded[i + shift] && '\n' == (char) encoded[i + 2])
					{
						i += 2;
					}
					else
					{
						shift = 1;
						final int indexAt1 = Character.digit((char) encoded[i + shift], 16);
						shift = 2;
						final int indexAt2 = Character.digit((char) encoded[i + shift], 16);
						if (indexAt1 != -1 && indexAt2 != -1)
						{
							i += 2;
							final int temp = (indexAt1 << 4) + indexAt2;
							out.write((char) temp);
						}
						else
						{
							return null;
						}
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					return null;
				}
			}
			else
			{
				out.write(b);
			}
		}
		return out.toByteArray();
	}
}
