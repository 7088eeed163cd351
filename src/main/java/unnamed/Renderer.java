package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The static text engine. No font art ships, so text is drawn with the device font. Strings come
 * from plain UTF-8 resources, one string a line:
 * /hdr holds the language count, then for each language its name, select label and back label;
 * /text<lang>.txt holds text id n on line n (0-based). A missing id reads "#id".
 */
public final class Renderer
{
	private static Class context = Renderer.class;
	private static Graphics graphics;
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	// header strings, [language][0 name, 1 select, 2 back]
	private static String[][] headers;
	// text table of the current language, null until one is loaded
	private static String[] texts;
	private static int locale = -1;
	// Stored only: the saved/restored clip mode of ItemPanel.drawClipped.
	private static int clipState = 1;

	private Renderer()
	{
	}

	/** Resources are read through the class of m (the MIDlet). */
	public static void setContext(MIDlet m)
	{
		if (m != null)
		{
			context = m.getClass();
		}
	}

	/**
	 * Parses the /hdr bytes, keeps the header strings and returns the number of languages. With
	 * no data there is one language with placeholder headers.
	 */
	public static int readCount(byte[] hdr)
	{
		String[] lines = splitLines(hdr);
		int count = 0;
		if (lines != null && lines.length > 0)
		{
			try
			{
				count = Integer.parseInt(lines[0].trim());
			}
			catch (NumberFormatException e)
			{
				count = 0;
			}
		}
		if (count < 1)
		{
			count = 1;
		}
		headers = new String[count][3];
		for (int i = 0; i < count; i++)
		{
			for (int col = 0; col < 3; col++)
			{
				int line = 1 + i * 3 + col;
				if (lines != null && line < lines.length)
				{
					headers[i][col] = lines[line];
				}
				else
				{
					headers[i][col] = col == 0 ? "#name" : (col == 1 ? "#select" : "#back");
				}
			}
		}
		return count;
	}

	/** The font handle; the image and metrics are unused, the device font stands in. */
	public static Object createFont(Image img, byte[] rff)
	{
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static void useFont(Object f)
	{
		if (f instanceof Font)
		{
			font = (Font) f;
		}
	}

	/** Line height in pixels. */
	public static int getSpacing()
	{
		return font.getHeight();
	}

	public static int charWidth(int index)
	{
		return font.charWidth((char) index);
	}

	public static int textWidth(Text t)
	{
		if (t == null)
		{
			return 0;
		}
		return font.stringWidth(t.toString());
	}

	/** Selects language id and loads its text table (language 0's table if it has none). */
	public static void setLocale(byte id)
	{
		String[] table = splitLines(readResource("/text" + id + ".txt"));
		if (table == null && id != 0)
		{
			table = splitLines(readResource("/text0.txt"));
		}
		texts = table;
		locale = id;
	}

	/** Fills out with header string col (0 name, 1 select, 2 back) of language lang. */
	public static void readHeader(int lang, int col, Text out)
	{
		if (lang < 0 || lang >= headers.length)
		{
			lang = 0;
		}
		if (col < 0 || col > 2)
		{
			col = 0;
		}
		out.set(headers[lang][col]);
	}

	/** Extra per-language fonts: none ship, the device font serves every language. */
	public static void loadFont(int n)
	{
	}

	/** Text id of the current language, into reuse when given; a missing id reads "#id". */
	public static Text loadText(int id, Text reuse)
	{
		if (texts == null && locale < 0)
		{
			setLocale((byte) 0);
		}
		String s = null;
		if (texts != null && id >= 0 && id < texts.length)
		{
			s = texts[id];
		}
		if (s == null)
		{
			s = "#" + id;
		}
		if (reuse == null)
		{
			return new Text(s);
		}
		reuse.set(s);
		return reuse;
	}

	public static void setGraphics(Graphics g)
	{
		graphics = g;
	}

	/** Draws t at (x, y); anchors as in Graphics, with no vertical bit meaning TOP. '|' breaks a line. */
	public static void drawText(Text t, int x, int y, int anchor)
	{
		if (t == null || graphics == null)
		{
			return;
		}
		String s = t.toString();
		if (s.indexOf('|') < 0)
		{
			drawLine(s, x, y, anchor);
			return;
		}
		// several lines: the anchor places the block, each line keeps the horizontal anchor
		int rows = 1;
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == '|')
			{
				rows++;
			}
		}
		int step = getSpacing() + 2;
		int h = rows * step - 2;
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= h;
		}
		else if ((anchor & (Graphics.VCENTER | Graphics.BASELINE)) != 0)
		{
			y -= h >> 1;
		}
		int start = 0;
		for (int r = 0; r < rows; r++)
		{
			int end = s.indexOf('|', start);
			if (end < 0)
			{
				end = s.length();
			}
			drawLine(s.substring(start, end), x, y + r * step, anchor & (Graphics.HCENTER | Graphics.RIGHT));
			start = end + 1;
		}
	}

	/**
	 * Word-wraps t into rows at most maxW px wide; brk forces a break. buf[0] is the row count,
	 * buf[1..count] the first character of each row and buf[count+1] the end of the text.
	 */
	public static short[] layoutRows(Text t, short[] buf, int maxW, short brk)
	{
		String s = t == null ? "" : t.toString();
		int n = s.length();
		short[] starts = new short[n + 2];
		int rows = 0;
		int pos = 0;
		while (pos < n || rows == 0)
		{
			starts[rows++] = (short) pos;
			int lineEnd = pos;
			int lastSpace = -1;
			boolean forced = false;
			while (lineEnd < n)
			{
				char c = s.charAt(lineEnd);
				if (c == (char) brk)
				{
					forced = true;
					break;
				}
				if (font.substringWidth(s, pos, lineEnd - pos + 1) > maxW && lineEnd > pos)
				{
					break;
				}
				if (c == ' ')
				{
					lastSpace = lineEnd;
				}
				lineEnd++;
			}
			if (forced)
			{
				pos = lineEnd + 1;
			}
			else if (lineEnd >= n)
			{
				pos = n;
			}
			else if (lastSpace > pos)
			{
				pos = lastSpace + 1;
			}
			else
			{
				pos = lineEnd;
			}
			if (pos >= n && forced)
			{
				// a break at the very end leaves one empty row
				starts[rows++] = (short) n;
			}
		}
		if (buf == null || buf.length < rows + 2)
		{
			buf = new short[rows + 2];
		}
		buf[0] = (short) rows;
		System.arraycopy(starts, 0, buf, 1, rows);
		buf[rows + 1] = (short) n;
		return buf;
	}

	/** Draws count rows from row first (1-based) of a layout, getSpacing()+2 apart from y. */
	public static void drawTextRange(Text t, short[] rows, int first, int count, int x, int y, int anchor)
	{
		if (t == null || rows == null || graphics == null)
		{
			return;
		}
		String s = t.toString();
		int step = getSpacing() + 2;
		for (int i = 0; i < count; i++)
		{
			int r = first + i;
			if (r < 1 || r > rows[0])
			{
				break;
			}
			int start = rows[r];
			int end = rows[r + 1];
			if (end > s.length())
			{
				end = s.length();
			}
			// drop the break character and trailing spaces
			while (end > start && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '|'))
			{
				end--;
			}
			if (start < end)
			{
				drawLine(s.substring(start, end), x, y + i * step, anchor & ~(Graphics.BOTTOM | Graphics.VCENTER | Graphics.BASELINE));
			}
		}
	}

	public static int getClipState()
	{
		return clipState;
	}

	public static void setClipState(int state)
	{
		clipState = state;
	}

	/** Draws count characters of t from start. */
	public static void drawChar(Text t, int start, int count, int x, int y, int anchor)
	{
		if (t == null || start < 0 || start >= t.charCount)
		{
			return;
		}
		drawText(t.substring(start, start + count), x, y, anchor);
	}

	// One line in white with a dark shadow, so it reads on any background; the colour is restored.
	private static void drawLine(String s, int x, int y, int anchor)
	{
		int w = font.stringWidth(s);
		int h = font.getHeight();
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= w >> 1;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= w;
		}
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= h;
		}
		else if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= h >> 1;
		}
		else if ((anchor & Graphics.BASELINE) != 0)
		{
			y -= font.getBaselinePosition();
		}
		int color = graphics.getColor();
		Font old = graphics.getFont();
		graphics.setFont(font);
		graphics.setColor(0x000000);
		graphics.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0xffffff);
		graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		graphics.setFont(old);
		graphics.setColor(color);
	}

	private static byte[] readResource(String name)
	{
		try
		{
			InputStream in = context.getResourceAsStream(name);
			if (in == null)
			{
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[512];
			int n;
			while ((n = in.read(b)) > 0)
			{
				out.write(b, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// UTF-8 lines, '\r' dropped; null for no data
	private static String[] splitLines(byte[] data)
	{
		if (data == null)
		{
			return null;
		}
		String s;
		try
		{
			s = new String(data, "UTF-8");
		}
		catch (Exception e)
		{
			s = new String(data);
		}
		// a final line break ends the last line; it does not start another
		if (s.length() > 0 && s.charAt(s.length() - 1) == '\n')
		{
			s = s.substring(0, s.length() - 1);
		}
		int count = 1;
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == '\n')
			{
				count++;
			}
		}
		String[] lines = new String[count];
		int start = 0;
		for (int i = 0; i < count; i++)
		{
			int end = s.indexOf('\n', start);
			if (end < 0)
			{
				end = s.length();
			}
			String line = s.substring(start, end);
			if (line.length() > 0 && line.charAt(line.length() - 1) == '\r')
			{
				line = line.substring(0, line.length() - 1);
			}
			lines[i] = line;
			start = end + 1;
		}
		return lines;
	}
}
