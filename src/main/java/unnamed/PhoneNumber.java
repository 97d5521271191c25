/*
 * Splits a dialled number string into parts and classifies it in numberType. setNumber first
 * clears the previous parts, then normalizes the input with NumberNormalizer, then parses it.
 * Parsing strips dialling prefixes, an international prefix and a trunk zero, then splits the rest
 * as a mobile number (type 1) or as an area code plus local number (type 2). Numbers with a non-86
 * international prefix end as type 3, and the "000" form as type 4. The getters read the parts
 * left by the last parse.
 */
package unnamed;

public class PhoneNumber
{

	public static final String[] SERVICE_NUMBERS = { "110", "112", "119", "120", "122", "13800138000", "10086", "4000", "10010", "10011", "10000", "10001", "11888", "11838042", "18918910000",
			"10016", "10018", "10019", "96032", "96831", "101096", "101901", "1013089", "10109696", "10109797", "10109898", "101561210", "101561710", "101561714", "101561715" };
	/**
	 * Entries are tried in array order and the first one that matches wins, so "19" is only
	 * reached when no longer prefix in the array has matched first.
	 */
	public static final String[] CALLING_CARD_PREFIXES = { "17951", "17911", "12593", "10193", "193", "179", "11808", "118321", "19" };
	public static final String[] MOBILE_PREFIXES = { "13", "15", "18" };
	/**
	 * Values set by parseNumber: 0 unclassified, 1 mobile-style split, 2 area code plus local
	 * number, 3 international, 4 the "000" international form.
	 */
	private int numberType;
	private String rawNumber;
	private String normalizedNumber;
	private String carrierPrefix;
	private String countryCode;
	private String areaCode;
	private String mobileHead;
	private String mobileMiddle;
	private String mobileTail;
	private String localNumber;
	private boolean callingCardPrefixed;
	/**
	 * Set by disableCallingCardStrip; reset does not clear it, so the setting lasts across later
	 * setNumber calls.
	 */
	private boolean skipCallingCardStrip;
	/**
	 * Only the constructor assigns this, always to true, so the three-digit code checks in
	 * parseNumber always run.
	 */
	private boolean regionalCodeEnabled;

	public PhoneNumber()
	{
		this.callingCardPrefixed = false;
		this.skipCallingCardStrip = false;
		this.regionalCodeEnabled = true;
	}

	private void parseNumber(String bare)
	{
		boolean hasCountryCode = false;
		boolean isMobile = false;
		if (bare != null)
		{
			this.numberType = 0;
			// Inputs shorter than three characters skip parsing; the else branch below stores them
			// unchanged with type 0.
			if (bare.length() >= 3)
			{
				String occurPattern = bare;
				this.rawNumber = occurPattern;
				this.normalizedNumber = occurPattern;
				if (!this.skipCallingCardStrip)
				{
					final int prefixLength = "12520".length();
					// The "12520" prefix is removed and flagged only when something follows it. A
					// number that is exactly the prefix is kept whole.
					if (bare.length() > prefixLength && bare.substring(0, prefixLength).equals("12520"))
					{
						this.callingCardPrefixed = true;
						bare = bare.substring(prefixLength);
					}
				}
				for (int i = 0; i < CALLING_CARD_PREFIXES.length; ++i)
				{
					if (bare.length() >= CALLING_CARD_PREFIXES[i].length() && bare.substring(0, CALLING_CARD_PREFIXES[i].length()).equals(CALLING_CARD_PREFIXES[i]))
					{
						if ("19".equals(CALLING_CARD_PREFIXES[i]))
						{
							if (bare.length() > 2)
							{
								this.numberType = 0;
								return;
							}
						}
						else
						{
							int prefixLen = CALLING_CARD_PREFIXES[i].length();
							// Prefixes shorter than five characters still strip five characters.
							// For example, "193" matched in "1931234567890" removes "19312" and
							// leaves "34567890".
							if (prefixLen < 5)
							{
								prefixLen = 5;
							}
							if (bare.length() > prefixLen)
							{
								occurPattern = bare.substring(0, prefixLen);
								this.carrierPrefix = occurPattern;
								bare = bare.substring(prefixLen);
								break;
							}
						}
					}
				}
				if (bare.startsWith("00") || bare.startsWith("+"))
				{
					if (bare.startsWith("00"))
					{
						bare = bare.substring(2);
					}
					else if (bare.startsWith("+"))
					{
						bare = bare.substring(1);
					}
					if (!bare.startsWith("86"))
					{
						// After the "00" or "+" has been removed, a "000" form longer than 8
						// characters is split from index 6 onward. For "000123456789", the tail
						// "456789" gives countryCode "456" and areaCode "9", which is the last
						// character of "789".
						if (bare.startsWith("000"))
						{
							if (bare.length() > 8)
							{
								String governingToken = bare.substring(6);
								this.countryCode = governingToken.substring(0, governingToken.length() - 3);
								occurPattern = governingToken.substring(governingToken.length() - 3);
								this.areaCode = occurPattern.substring(2);
								this.numberType = 4;
							}
							return;
						}
						// Every path in this loop breaks, so it runs at most once. If the rest is
						// longer than four characters, it either matches one of three listed
						// three-digit codes, whose remainder becomes the number, or it takes the
						// first four characters as countryCode. Either way the result is type 3.
						while (bare != null && bare.length() > 4)
						{
							if (this.regionalCodeEnabled)
							{
								occurPattern = bare.substring(0, 3);
								if (occurPattern.equals("886"))
								{
									this.countryCode = occurPattern;
									this.normalizedNumber = bare.substring(3);
									this.localNumber = this.normalizedNumber;
									break;
								}
								if (occurPattern.equals("852"))
								{
									this.countryCode = occurPattern;
									this.normalizedNumber = bare.substring(3);
									this.localNumber = this.normalizedNumber;
									break;
								}
								if (occurPattern.equals("853"))
								{
									this.countryCode = occurPattern;
									this.normalizedNumber = bare.substring(3);
									this.localNumber = this.normalizedNumber;
									break;
								}
							}
							this.countryCode = bare.substring(0, 4);
							break;
						}
						this.numberType = 3;
						return;
					}
					this.countryCode = bare.substring(0, 2);
					bare = bare.substring(2);
				}
				// A leading zero is dropped and sets the flag that later enables the area-code
				// split.
				if (bare.length() > 0 && bare.charAt(0) == '0')
				{
					bare = bare.substring(1);
					hasCountryCode = true;
				}
				if (this.countryCode != null && this.countryCode.length() > 0)
				{
					hasCountryCode = true;
				}
				if (bare.length() >= 11)
				{
					for (int j = 0; j < PhoneNumber.MOBILE_PREFIXES.length; ++j)
					{
						if (bare.length() >= PhoneNumber.MOBILE_PREFIXES[j].length() && bare.startsWith(PhoneNumber.MOBILE_PREFIXES[j]) && bare.indexOf("13800138000") == -1)
						{
							this.numberType = 1;
							isMobile = true;
							break;
						}
					}
					// Any number of eleven or more digits is split like a mobile number.
					isMobile = true;
				}
				// The number is split 3-4-rest. For example, "13912345678" gives "139", "1234" and
				// "5678". The length check above guarantees at least 11 characters, so both
				// substrings are in range.
				if (isMobile)
				{
					this.numberType = 1;
					this.mobileHead = bare.substring(0, 3);
					this.mobileMiddle = bare.substring(3, 7);
					this.mobileTail = bare.substring(7);
					this.normalizedNumber = bare;
				}
				else
				{
					this.numberType = 2;
					if (hasCountryCode && bare.indexOf("13800138000") == -1)
					{
						// If the first digit is below '3', the area code is two digits; otherwise
						// it is three. For example, "2112345678" gives area code "21" and the rest
						// "12345678". Numbers that are too short return early, which leaves
						// normalizedNumber as the whole input.
						if (bare.length() > 0 && bare.charAt(0) < '3')
						{
							if (bare.length() < 5)
							{
								return;
							}
							this.areaCode = bare.substring(0, 2);
							this.mobileTail = bare.substring(2);
							this.localNumber = bare;
						}
						else
						{
							if (bare.length() < 6)
							{
								return;
							}
							this.areaCode = bare.substring(0, 3);
							this.mobileTail = bare.substring(3);
							this.localNumber = bare;
						}
					}
					else
					{
						if (bare.length() < 3)
						{
							return;
						}
						this.mobileTail = bare;
					}
					// For type 2, getNumber returns only the part after the area code.
					this.normalizedNumber = this.mobileTail;
				}
			}
			else
			{
				this.rawNumber = bare;
				this.normalizedNumber = bare;
			}
		}
	}

	/**
	 * Clears only the parsed parts. rawNumber and normalizedNumber are overwritten by setNumber,
	 * and skipCallingCardStrip is kept on purpose.
	 */
	private void reset()
	{
		this.numberType = 0;
		this.carrierPrefix = null;
		this.countryCode = null;
		this.areaCode = null;
		this.mobileHead = null;
		this.mobileMiddle = null;
		this.mobileTail = null;
		this.localNumber = null;
		this.callingCardPrefixed = false;
	}

	public void disableCallingCardStrip()
	{
		this.skipCallingCardStrip = true;
	}

	public void setNumber(final String number)
	{
		this.reset();
		this.rawNumber = NumberNormalizer.normalize(number);
		this.parseNumber(this.rawNumber);
	}

	/**
	 * For type 2 numbers with an area code, this returns the digits including the area code;
	 * otherwise it returns the same value as getNumber.
	 */
	public String getDisplayNumber()
	{
		if (2 == this.numberType && this.localNumber != null)
		{
			return this.localNumber;
		}
		return this.normalizedNumber;
	}

	public String getNumber()
	{
		return this.normalizedNumber;
	}

	public boolean hasCallingCardPrefix()
	{
		return this.callingCardPrefixed;
	}
}
