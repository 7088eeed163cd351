package unnamed;

/**
 * A mutable run of characters for the text engine (Renderer). Callers fill one through
 * Renderer.loadText or Renderer.readHeader and may keep it; charCount is the number of
 * characters held.
 */
public final class Text
{
	public int charCount;
	private char[] chars;

	public Text()
	{
		chars = new char[0];
		charCount = 0;
	}

	public Text(String s)
	{
		set(s);
	}

	/** Replaces the contents; null gives an empty text. */
	final void set(String s)
	{
		if (s == null)
		{
			s = "";
		}
		chars = s.toCharArray();
		charCount = chars.length;
	}

	final char charAt(int i)
	{
		return chars[i];
	}

	/** A new text with the characters begin..end-1; the range is clamped to the text. */
	public final Text substring(int begin, int end)
	{
		if (begin < 0)
		{
			begin = 0;
		}
		if (end > charCount)
		{
			end = charCount;
		}
		Text t = new Text();
		if (end > begin)
		{
			t.chars = new char[end - begin];
			System.arraycopy(chars, begin, t.chars, 0, end - begin);
			t.charCount = end - begin;
		}
		return t;
	}

	/** Appends other to this text and returns this text, so calls can be chained. */
	public final Text append(Text other)
	{
		if (other == null || other.charCount == 0)
		{
			return this;
		}
		char[] joined = new char[charCount + other.charCount];
		System.arraycopy(chars, 0, joined, 0, charCount);
		System.arraycopy(other.chars, 0, joined, charCount, other.charCount);
		chars = joined;
		charCount = joined.length;
		return this;
	}

	public final String toString()
	{
		return new String(chars, 0, charCount);
	}
}
