/*
 * Multi-tap text entry box. Each digit key cycles through its characters in keyChars, replacing
 * the character at the cursor while the same digit repeats and inserting a new one when a
 * different digit starts. update, driven by the caller, closes a pending letter after 1.5 s,
 * repeats word moves or deletes while a key is held, and blinks the caret. refreshText rewraps the
 * text into lines, rebuilds the counter and preview, and calls updateCursor, which turns the
 * cursor index into the caret coordinates that paint uses.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class T9TextBox extends Component
{
	private static StringBuffer[] keyChars = new StringBuffer[] { new StringBuffer(" 0"), new StringBuffer(".,-?!_1"), new StringBuffer("abc2"), new StringBuffer("def3"), new StringBuffer("ghi4"), new StringBuffer("jkl5"), new StringBuffer("mno6"), new StringBuffer("pqrs7"), new StringBuffer("tuv8"), new StringBuffer("wxyz9") };
	public StringBuffer text;
	/**
	 * Index of the last character entered; -1 means the caret sits before the first character.
	 */
	private int cursor;
	private int borderColor = -1; //white
	private int textColor = -1;

	private int maxLength;

	/**
	 * Values 0, 1 and 2 match the "Abc", "ABC" and "abc" labels: charFor uppercases in 0 and 1 and
	 * lowercases in 2, and mode 0 drops to 2 once its first letter is closed.
	 */
	private int caseMode;

	//font
	private Font font;
	private BitmapFont bitmapFont;
	private int lineHeight;
	private int charWidth;
	private int fontMode;

	private int inset;
	private int margin;
	private int maxRows;
	private long lastKeyTime;
	/**
	 * True between keyPressed and keyReleased, so update can tell a held key from a released one.
	 */
	private boolean keyPending;
	private int pendingKey;
	/**
	 * Digit whose letter is still being cycled; -100 means no letter is open, so the next digit
	 * press inserts a new character.
	 */
	private int lastDigit;
	private int charIndex;
	private boolean cursorVisible;
	private long blinkTime;
	private int width;
	private int height;
	private int left;
	private int top;

	//key preview
	private boolean showPreview;
	private String previewText;
	private String counterText;
	private String[] modeLabels = { "Abc", "ABC", "abc" };
	private String[] lines;
	private int scrollTop;
	private int visibleLines;
	private int cursorX;
	private int cursorY;

	public T9TextBox(int w, int h, int maxChars, int mode)
	{
		super(w, h);
		// Length is capped at 8 and the bitmap font mode is fixed, whatever maxChars and mode were
		// passed.
		maxLength = 8;
		fontMode = 2;
		bitmapFont = new BitmapFont(14, GameScreen2.languageFontId(), 0);
		lineHeight = bitmapFont.getLineHeight();
		charWidth = bitmapFont.getCharSpacing();

		//---calculation of boundaries in which writing is possible and in which the input box is drawn
		//calculate container dimensions, according to max length and text row width
		this.inset = 3;
		this.margin = 3;
		this.width = GameScreen2.screenWidth;
		int adaptedWidth = this.width;
		// On a 240-pixel screen with 8-pixel spacing, a line holds (240 - 12) / 8 = 28 characters,
		// 8 / 28 = 0, so the box gets 4 rows.
		int numRows = 4 + maxLength / ((adaptedWidth - 12) / this.charWidth);
		this.height = Math.min(GameScreen2.screenHeight - this.margin, this.lineHeight * numRows);
		this.left = 0;
		//try center box vertically
		this.top = (GameScreen2.screenHeight - this.margin - this.height) >> 1;
		this.visibleLines = (this.height - 2 * this.lineHeight) / this.lineHeight;
		this.maxRows = 3;
		reset();
	}

//--------------------------------------------------------------
//------------------------- PUBLIC METHODS -------------------------
//--------------------------------------------------------------
	public final void update()
	{
		if (super.enabled)
		{
			//---change char if key pending
			if (pendingKey >= 0 || lastDigit >= 0)
			{
				// Nothing happens until 1.5 s have passed since the last key event; the held-key
				// branches reset that time, so a held arrow or delete repeats every 1.5 s.
				if (System.currentTimeMillis() - lastKeyTime > 1500L)
				{
					if (keyPending)
					{
						//key held down
						int end;
						switch (pendingKey)
						{
							case 16: // jump to the end of the next word
								// For "ab cd ef" with cursor 1, the search starts at 3, finds the
								// space at 5 and puts the cursor on 'd'; with no later space the
								// cursor goes to the last character.
								end = text.toString().indexOf(' ', cursor + 2);
								if (end < 0)
								{
									cursor = text.length() - 1;
								}
								else
								{
									cursor = end - 1;
								}
								updateCursor();
								lastKeyTime = System.currentTimeMillis();
								break;
							case 18: // jump to the previous word
								// For "ab cd" with cursor 4, the space at 2 puts the cursor on
								// 'b'.
								cursor = Math.max(-1, text.toString().lastIndexOf(' ', cursor - 1) - 1);
								updateCursor();
								lastKeyTime = System.currentTimeMillis();
								break;
							case 20: // delete the word before the cursor
								end = cursor;
								// For "ab cd" with cursor 4, characters 2 to 4 are deleted,
								// leaving "ab" with cursor 1; with no space, everything up to the
								// cursor is deleted.
								cursor = Math.max(-1, text.toString().lastIndexOf(' ', cursor - 1));
								text.delete(Math.max(0, cursor), Math.max(0, end + 1));
								cursor = Math.max(-1, cursor - 1);
								refreshText();
								lastKeyTime = System.currentTimeMillis();
								break;
							default:
								if (lastDigit >= 0)
								{
									// A digit held past the timeout commits its numeral, and
									// keyReleased also clears keyPending.
									keyReleased(lastDigit + Canvas.KEY_NUM0);
								}
								pendingKey = -1;
						}
					}
					else
					{
						//disable keypad case state in case it's set to unchanged at the end of previous key selection
						if (caseMode == 0)
						{
							caseMode = 2;
						}
						lastDigit = -100;
						pendingKey = -1;
					}
					showPreview = false;
				}
			}
			//---cursor blink check
			if (System.currentTimeMillis() - blinkTime > 333L)
			{
				cursorVisible = !cursorVisible;
				blinkTime = System.currentTimeMillis();
			}
		}
	}

	public final void paint(Graphics g)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int translateX = g.getTranslateX();
		int translateY = g.getTranslateY();
		// Translation is removed so the box is drawn at fixed screen coordinates; the clip and
		// translation are restored at the end.
		g.translate(-translateX, -translateY);
		g.setClip(0, this.top, this.width, this.height);

		//---fill background
		g.setColor(39679);
		g.fillRect(0, this.top, this.width, this.height);
		g.setColor(this.borderColor);
		g.drawRect(0, this.top, this.width - 1, this.height - 1);

		//draw divider line between container and title
		g.drawLine(0, this.top + 3 * this.lineHeight / 2, this.width - 1, this.top + 3 * this.lineHeight / 2);
		// The case label is shown only for the system font; the bitmap font always shows "ABC".
		if (this.fontMode != 2)
		{
			this.drawText(g, this.modeLabels[this.caseMode], this.width >> 1, this.top + this.lineHeight / 4, 17, this.fontMode);
		}
		else
		{
			this.drawText(g, this.modeLabels[1], this.width >> 1, this.top + this.lineHeight / 4, 17, this.fontMode);
		}
		if (this.showPreview)
		{
			// The preview lists the key's characters and highlights the one at charIndex; previewX
			// is the width of the characters before it.
			int previewX = this.measureText(this.previewText.toCharArray(), 0, this.charIndex, this.fontMode);
			int previewCharWidth = this.measureText(this.previewText.toCharArray(), this.charIndex, 1, this.fontMode);
			g.setColor(-1);
			g.fillRect(previewX + 6, this.top + this.lineHeight / 4, previewCharWidth + 1, this.lineHeight);
			this.drawText(g, this.previewText, 6, this.top + this.lineHeight / 4, 20, this.fontMode);
		}
		this.drawText(g, this.counterText, this.width - 6, this.top + this.lineHeight / 4, 24, this.fontMode);

		for (int row = this.scrollTop; row < this.lines.length && row < this.visibleLines; ++row)
		{
			// Row r sits (7 + 4r) / 4 line heights below top; with lineHeight 16 the first two
			// rows are at top + 28 and top + 44.
			this.drawText(g, this.lines[row].trim(), 6, this.top + (7 + 4 * (row - this.scrollTop)) * this.lineHeight / 4, 20, this.fontMode);
		}

		if (this.cursorVisible)
		{
			g.setColor(-16777216);
			g.drawLine(this.cursorX, this.cursorY + 1, this.cursorX, this.cursorY + this.lineHeight - 2);
		}

		g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.translate(translateX, translateY);
	}

	public final void keyPressed(int key)
	{
		this.pendingKey = key;
		this.showPreview = true;
		this.keyPending = true;
		this.lastKeyTime = System.currentTimeMillis();
		int digit;
		if ((digit = key - Canvas.KEY_NUM0) >= 0 && digit <= 9)
		{
			// Pressing the same digit again advances through its set and wraps, so key 2 ("abc2")
			// gives a, b, c, 2, a, each overwriting the character at the cursor.
			if (this.lastDigit == digit)
			{
				++this.charIndex;
				this.charIndex %= keyChars[this.lastDigit].length();
				if (this.cursor >= 0)
				{
					this.text.setCharAt(this.cursor, charFor(this.lastDigit, this.charIndex));
				}
			}
			else
			{
				// A new digit closes an uppercase first letter from mode 0, unless no letter was
				// open.
				if (this.caseMode == 0 && this.lastDigit != -100)
				{
					this.caseMode = 2;
				}
				this.lastDigit = digit;
				this.charIndex = 0;
				// When the text is full, the new letter overwrites the cursor character instead of
				// being inserted.
				if (this.text.length() < this.maxLength)
				{
					++this.cursor;
					this.text.insert(this.cursor, charFor(this.lastDigit, this.charIndex));
				}
				else if (this.cursor >= 0)
				{
					this.text.setCharAt(this.cursor, charFor(this.lastDigit, this.charIndex));
				}
			}
			refreshText();
			return;
		}
		if (key == Canvas.KEY_POUND)
		{
			if (this.text.length() < this.maxLength)
			{
				++this.cursor;
				this.text.insert(this.cursor, " ");
			}
			else if (this.cursor >= 0)
			{
				this.text.setCharAt(this.cursor, ' ');
			}
			this.lastDigit = -100;
			this.showPreview = false;
			refreshText();
			return;
		}
		switch (key)
		{
			case 20: // delete the char at the cursor
				if (this.cursor >= 0 && this.cursor < this.text.length())
				{
					this.text.deleteCharAt(this.cursor);
					--this.cursor;
					refreshText();
				}
				break;
			case 18: // move the cursor left
				this.cursor = Math.max(-1, this.cursor - 1);
				updateCursor();
				break;
			case 16: // move the cursor right
				this.cursor = Math.min(this.text.length() - 1, this.cursor + 1);
				updateCursor();
				break;
			// Case cycling applies only to the system font, and this case falls through to
			// default.
			case Canvas.KEY_STAR:
				if (this.fontMode != 2)
				{
					++this.caseMode;
					this.caseMode %= 3;
				}
			default:
				break;
		}
		// Any non-digit key closes the open letter, so the next digit inserts.
		this.lastDigit = -100;
		this.showPreview = false;
	}

	public final void keyReleased(int key)
	{
		int digit = key - Canvas.KEY_NUM0;
		// A digit commits only when released more than 1.5 s after its press; a quick release just
		// clears the held state below.
		if (this.keyPending && System.currentTimeMillis() - this.lastKeyTime > 1500L && digit >= 0 && digit <= 9)
		{
			// This is the last entry of the open key's set, its numeral, for example '5' for
			// "jkl5".
			char lastChar = charFor(this.lastDigit, keyChars[this.lastDigit].length() - 1);
			if (this.lastDigit != digit || this.cursor < 0)
			{
				if (this.cursor >= 0)
				{
					if (this.text.length() < this.maxLength)
					{
						++this.cursor;
					}
					this.text.setCharAt(this.cursor, lastChar);
				}
			}
			else
			{
				// When update calls this for the held digit, digit equals lastDigit, so the letter
				// cycled in at the cursor is replaced by the numeral.
				this.text.setCharAt(this.cursor, lastChar);
			}
			this.lastDigit = -100;
			this.showPreview = false;
			refreshText();
		}
		this.keyPending = false;
		this.pendingKey = -1;
	}

//--------------------------------------------------------------
//------------------------- PRIVATE METHODS -------------------------
//--------------------------------------------------------------
	private char charFor(int digit, int index)
	{
		char c = keyChars[digit].charAt(index);
		switch (this.caseMode)
		{
			case 0:
			case 1:
				if (c >= 'a' && c <= 'z')
				{
					// ASCII letters differ by 32 between cases: 'b' (98) becomes 'B' (66), and
					// digits and punctuation pass through.
					c -= 32;
				}
				break;
			case 2:
				if (c >= 'A' && c <= 'Z')
				{
					c += 32;
				}
				break;
		}
		return c;
	}

	/**
	 * Mode 1 measures real glyph widths; mode 2 uses only the character count, ignoring chars and
	 * offset; other modes give -1.
	 */
	private int measureText(char[] chars, int offset, int length, int mode)
	{
		switch (mode)
		{
			case 1:
				return this.font.charsWidth(chars, offset, length);
			case 2:
				return this.bitmapFont.charsWidth(length);
			default:
				return -1;
		}
	}

	public final void resize(int w, int h)
	{
		super.resize(w, h);
		this.maxRows = 3;
	}

	private void drawText(Graphics g, String s, int x, int y, int anchor, int mode)
	{
		if (mode == 2)
		{
			this.bitmapFont.drawString(g, s, x, y, anchor);
		}
		else
		{
			g.setColor(this.textColor);
			g.setFont(this.font);
			g.drawString(s.trim(), x, y + 1, anchor);
		}
	}

	private void refreshText()
	{
		// The counter shows characters left: "player" gives "2/8".
		this.counterText = (new StringBuffer()).append(this.maxLength - this.text.length()).append("/").append(this.maxLength).toString();
		Menu.clearLines(this.lines);
		this.lines = null;
		switch (this.fontMode)
		{
			case 1:
				this.lines = Menu.wrap(this.text.toString(), this.width - 12, this.font);
				break;
			case 2:
				// The wrap width leaves 6 pixels on each side, matching the x = 6 used in paint.
				this.lines = Menu.wrapLines(this.text.toString(), this.width - 12, this.bitmapFont);
				break;
		}
		if (this.lastDigit >= 0)
		{
			switch (this.caseMode)
			{
				case 0:
					this.previewText = keyChars[this.lastDigit].toString().toUpperCase();
					break;
				case 1:
					this.previewText = keyChars[this.lastDigit].toString().toUpperCase();
					break;
				case 2:
					this.previewText = keyChars[this.lastDigit].toString().toLowerCase();
					break;
			}
		}
		updateCursor();
	}

	private void updateCursor()
	{
		try
		{
			int charCount = 0;
			this.cursorX = 0;
			this.cursorY = 0;

			for (int rowIndex = 0; rowIndex < this.lines.length; rowIndex++)
			{
				// Walks the wrapped lines, summing their lengths, until it reaches the line that
				// holds the cursor index.
				if (charCount + this.lines[rowIndex].length() > this.cursor)
				{
					int rowCursor = this.cursor - charCount;
					// If the cursor character is a line break, the caret goes to the start of the
					// next row.
					if (this.lines[rowIndex].length() > 0 && this.lines[rowIndex].length() > rowCursor && this.lines[rowIndex].charAt(Math.max(rowCursor, 0)) == '\n')
					{
						this.cursorX = 6 + ((this.fontMode != 2) ? 0 : 1);
						rowIndex++;
					}
					else
					{
						// The caret goes after the cursor character, so that character's width is
						// counted. A cursor of -1 measures 0 characters and puts the caret at the
						// left edge. The bitmap font adds 1 pixel.
						this.cursorX = 6 + measureText(this.lines[rowIndex].toCharArray(), 0, Math.min(rowCursor + 1, this.lines[rowIndex].length()), this.fontMode) + ((this.fontMode != 2) ? 0 : 1);
					}

					// Scrolls so the cursor row stays within maxRows: row 4 with maxRows 3 gives
					// scrollTop 2.
					this.scrollTop = Math.max(0, rowIndex - this.maxRows + 1);
					// Uses the same row placement as paint (<< 2 multiplies by 4), one pixel
					// lower; if no line holds the cursor, as with empty text, the caret stays at
					// 0, 0.
					this.cursorY = this.top + (7 + (rowIndex - this.scrollTop << 2)) * this.lineHeight / 4 + 1;
					break;
				}

				charCount += this.lines[rowIndex].length();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void reset()
	{
		this.lastDigit = -100;
		this.charIndex = -1;
		// The box starts with "player" and the cursor on its last character, index 5; the bitmap
		// font starts in uppercase.
		this.text = new StringBuffer("player");
		if (this.fontMode != 2)
		{
			this.caseMode = 0;
		}
		else
		{
			this.caseMode = 1;
		}

		this.cursor = this.text.length() - 1;
		this.keyPending = false;
		super.enabled = true;
		this.showPreview = false;
		refreshText();
	}

	public final void release()
	{
		this.text = null;
		if (this.fontMode != 2)
		{
			this.font = null;
		}
	}
}
