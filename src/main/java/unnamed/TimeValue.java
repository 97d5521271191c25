/*
 * Holds one timing value, either "indefinite" or a signed offset in seconds, and exposes it
 * through Reading. The type bit mask decides which form is accepted: bit 1 allows "indefinite" and
 * bit 2 allows clock values. parseClockValue turns a clock expression into milliseconds; the
 * constructor divides by 1000 to get seconds.
 */
package unnamed;

public class TimeValue implements Reading
{
	short kind;
	double seconds;
	boolean resolved;

	TimeValue(final String value, final int type)
	{
		// "indefinite" gives kind 0, leaves resolved false and leaves seconds at 0.
		if (value.equals("indefinite") && (type & 1) != 0)
		{
			this.kind = 0;
		}
		else if ((type & 2) == 0)
		{
			throw new IllegalArgumentException("Unsupported time value");
		}
		else
		{
			String s = value;
			int sign = 1;
			if (s.startsWith("+"))
			{
				s = s.substring(1);
			}
			else if (s.startsWith("-"))
			{
				sign = -1;
				s = s.substring(1);
			}
			// The sign is removed before parsing. For example, "-1.5s" gives 1500 ms, so seconds
			// is -1.5.
			this.seconds = sign * parseClockValue(s) / 1000.0;
			this.resolved = true;
			this.kind = 1;
		}
	}

	public static float parseClockValue(final String expr)
	{
		float value;
		try
		{
			final String s = expr.trim();
			// "ms" must be checked before "s", because every "ms" suffix also ends in "s".
			if (s.endsWith("ms"))
			{
				value = parseNumber(s, 2, true);
			}
			else if (s.endsWith("s"))
			{
				value = parseNumber(s, 1, true) * 1000f;
			}
			else if (s.endsWith("min"))
			{
				value = parseNumber(s, 3, true) * 60000f;
			}
			else if (s.endsWith("h"))
			{
				value = parseNumber(s, 1, true) * 3600000f;
			}
			else
			{
				try
				{
					// A bare number means seconds. If it does not parse, the value is read as a
					// clock form: "mm:ss" or "hh:mm:ss". For example, "01:02:03.5" gives 3600000 +
					// 120000 + 3500 = 3723500 ms.
					value = parseNumber(s, 0, true) * 1000f;
				}
				catch (final NumberFormatException ex)
				{
					int hours = 0;
					int minutes;
					int index = 0;
					final String[] values = s.split(":");
					if (values.length == 2)
					{
						hours = 0;
					}
					else if (values.length == 3)
					{
						hours = (int) parseNumber(values[index++], 0, false);
						hours *= 3600000;
					}
					else
					{
						throw new IllegalArgumentException();
					}
					minutes = (int) parseNumber(values[index++], 0, false);
					if (minutes < 0 || minutes > 59)
					{
						throw new IllegalArgumentException();
					}
					minutes *= 60000;
					final float seconds = parseNumber(values[index++], 0, true);
					if (seconds >= 0 && seconds < 60)
					{
						value = 1000f * seconds + ((float) hours + minutes);
					}
					else
					{
						throw new IllegalArgumentException();
					}
				}
			}
		}
		catch (final NumberFormatException ex)
		{
			// Any NumberFormatException is turned into an IllegalArgumentException, so callers
			// only need to handle one type.
			throw new IllegalArgumentException();
		}
		return value;
	}

	/**
	 * Drops endShift characters of suffix and then parses the rest. Fractions keep at most three
	 * digits: "1.23456" reads as 1.234. When frac is false, a decimal point is rejected.
	 */
	private static float parseNumber(final String value, final int endShift, final boolean frac)
	{
		float r;
		final String s = value.substring(0, value.length() - endShift);
		final int dot = s.indexOf('.');
		if (dot != -1)
		{
			if (!frac)
			{
				throw new IllegalArgumentException("int value contains decimal");
			}
			// Padding with "000" makes sure there are three characters after the dot. For example,
			// "1.5" becomes "1.5000", which reads as 1 + 500/1000.
			String t = s + "000";
			float r1 = Float.parseFloat(t.substring(0, dot));
			r1 = r1 + (Float.parseFloat(t.substring(dot + 1, dot + 4)) / 1000f);
			r = r1;
		}
		else
		{
			r = Integer.parseInt(s);
		}
		return r;
	}

	@Override
	public boolean isEnabled()
	{
		return this.resolved;
	}

	@Override
	public double getWeight()
	{
		return this.seconds;
	}

	@Override
	public short getCode()
	{
		return this.kind;
	}
}
